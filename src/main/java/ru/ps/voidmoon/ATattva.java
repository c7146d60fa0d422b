/*
 * Shows a list of tattva intervals for the current position. When a position arrives,
 * onPositionReady asks the renderer for sunrise times and house intervals and stores the next
 * sunrise and the current interval. rebuildEntries then builds a sunrise row, a current-tattva row
 * and one row per following interval, and derives a shorter upcoming list from them. refreshList
 * copies one of the two lists into the list that backs TattvaAdapter and refreshes the view on the
 * UI thread. The header's close button toggles between the two lists, and onSizeChanged lays out
 * the four header buttons in equal quarters.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.ps.calc.HouseInterval;

/**
 * Screen that shows Tattva schedule.
 */
public class ATattva extends BaseLocation implements
		View.OnClickListener {

	/**
	 * Static and shared by all instances; attachPreDrawListener overwrites slots 0 to 4 with
	 * localized names on each onCreate. Slot 5 stays empty, so an item index of 5 yields empty
	 * text.
	 */
	private static String[] tattvaNames = new String[] { "Akasha tattva",
		"Vayu Tattva", "Tejas tattva", "Prithvi tattva", "Apas tattva", "" };
	/**
	 * Same names with Apas and Prithvi swapped at slots 3 and 4; getView uses this array when
	 * apasBeforePrithvi is set.
	 */
	private static String[] altTattvaNames = new String[] { "Akasha tattva",
		"Vayu Tattva", "Tejas tattva", "Apas tattva", "Prithvi tattva", "" };
	/**
	 * Indexed like the name arrays, but kept in the same order whichever Apas/Prithvi order is
	 * active.
	 */
	private static String[] planetNames = new String[] { "Saturn", "Mercury",
		"Mars", "Jupiter", "Venus", "" };
 	/**
 	 * Fast-scroll labels, parallel to TattvaAdapter.sectionStarts; slot 0 is replaced with the
 	 * localized "Now" in onCreate.
 	 */
 	private static String[] sectionLabels = new String[] { "Now", "00-09", "10-19", "20-29", "30-39", "40-49", "50-59", "60-69" };
	/**
	 * Indexed by tattva number minus one (0..4); slot 4 also colors the sunrise row.
	 */
	private int tattvaColors[];
	private _ScrollVIndexableListView listView;
	private VRelativeLayout headerLayout;
	
	// button bar objects:
	private VRelativeLayout backLayout;
	private VRelativeLayout helpLayout;
	private VRelativeLayout siteLayout;
	private VRelativeLayout closeLayout;
	
	private VView backButton;
	private VView helpButton;
	private VView siteButton;
	private VView closeButton;
	// button bar objects - end.
	// data		
	private static String noDateText = "";
	/**
	 * Full list: sunrise row, current-tattva row, then the following intervals in tattvaList
	 * order.
	 */
	private ArrayList<TattvaItem> entries = new ArrayList<TattvaItem>();
	private ArrayList<Object> sectionEntries = new ArrayList<Object>();
	private ArrayList<TattvaItem> upcomingEntries = new ArrayList<TattvaItem>();
	/**
	 * Backing list of the adapter; refreshList refills it in place, so the adapter keeps the same
	 * reference.
	 */
	private ArrayList<TattvaItem> displayedEntries = new ArrayList<TattvaItem>();
	private boolean showUpcoming = true;
	private boolean apasBeforePrithvi = true; // by default "Apas" is shown before "Prithvi"
	/**
	 * Current tattva as 0..4, sent to the help screen under "tat".
	 */
	private int tattvaIndex = 0;
	private ProgressBar progressBar;
	private HouseInterval currentTattva;
	/**
	 * The two one-element arrays are replaced together by updateNextChange; tattvaBegins[0] is
	 * read only when tattvaSwitchNeeded[0] is true.
	 */
	private long[] tattvaBegins = new long[] { System.currentTimeMillis() };
	private boolean[] tattvaSwitchNeeded = new boolean[] { false };
	private TattvaAdapter listAdapter = null;
	/**
	 * Copy of the renderer's intervals; element 0 is the current tattva, the rest become the
	 * following rows.
	 */
	private ArrayList<HouseInterval> tattvaList = new ArrayList<HouseInterval>();
	private Thread workerThread;
	
	

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
	    sectionLabels[0] = VoidMoonApplication.getLocalized(this, "Now"); // translating the "Now" label
		
		// localize tattva and planet names:
		attachPreDrawListener();
		clampScale(); // localizing alternative Tattva names
		isAdsEnabled(); // localizing Planet names
		// create GUI components:
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.atattva);
		super.onCreate(savedInstanceState);
		noDateText = getResources().getString(R.string.nodate);
		progressBar = (ProgressBar) findViewById(R.id.pbCont);
		// load settings:
		apasBeforePrithvi = prefs.getBoolean("apasbefprit", apasBeforePrithvi);
		tattvaColors = apasBeforePrithvi ? VoidMoonApplication.colorsSecondary : VoidMoonApplication.colorsPrimary;
		listView = (_ScrollVIndexableListView) findViewById(R.id.listviewtattva);
		listView.settattva( true );
		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
		// back button:
		backLayout = new VRelativeLayout(this);
		backButton = (VView) findViewById(R.id.btnbck);
		backButton.setTypeface(getFont());
		backButton.setTextColor(-1);
		// hlp button:
		helpLayout = new VRelativeLayout(this);
		helpButton = (VView) findViewById(R.id.btnhlp);
		helpButton.setTypeface(getFont());
		helpButton.setTextColor(-1);
		// close button:
		closeLayout = new VRelativeLayout(this);
		closeButton = (VView) findViewById(R.id.btnclose);
		closeButton.setTypeface(getFont());
		closeButton.setTextColor(-1);
		// site button:
		siteLayout = new VRelativeLayout(this);
		siteButton = (VView) findViewById(R.id.btnsite);
		siteButton.setTypeface(getFont());
		siteButton.setTextColor(-1);
			
		// Each layout is inserted at index 0, so the last one added ends up first among the
		// header's children; their bounds are set in onSizeChanged.
		headerLayout.addView(backLayout, 0);
		headerLayout.addView(helpLayout, 0);
		headerLayout.addView(closeLayout, 0);
		headerLayout.addView(siteLayout, 0);
		backButton.setOnClickListener(this);
		siteButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		listView.setVisibility(View.VISIBLE);
	    // The adapter starts over an empty displayedEntries; rows appear once refreshList fills
	    // it.
	    listAdapter = new TattvaAdapter( this, android.R.layout.simple_list_item_1, displayedEntries );
	    listView.setAdapter( listAdapter );
	    
	    listView.setFastScrollEnabled(true);
		// The progress bar stays up and the list hidden until the first refreshList; help and
		// close clicks are ignored while the bar is visible.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		
	}

	private void calcTimes( Location location ) {
		
		getRenderer().sunRises(location.getTime(), location.getLatitude(), location.getLongitude(), 0.0);
		
	}

	/** {@inheritDoc} */
	@Override
	protected void onPositionReady(final Location location) {

			// Order matters: updateNextChange sets the sunrise time and updateCurrent sets
			// currentTattva and tattvaList, and rebuildEntries reads all of them.
			calcTimes(location);
			final long[] startIntervals = getDayRange(location.getTime());
			updateNextChange(startIntervals, location);
			updateCurrent(location);
			rebuildEntries(location);

			refreshList(showUpcoming);
		
	}

	/**
	 * Picks the sunrise time that findIndexInRange matches against startIntervals. The results go
	 * into local arrays that are then assigned to the fields whole, and the method returns before
	 * assigning if the thread was interrupted.
	 */
	private void updateNextChange(long[] startIntervals, Location location) {		
		final long[] localTattvaBegins;
						
		final boolean[] localTattvaSwitchNeeded;		
			final long[] nextChanges = getRenderer().sunRises(location.getTime(), location.getLatitude(), location.getLongitude(), 0.0);			
			
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			
			int tattvaIntervalIndex = VoidMoonApplication.findIndexInRange(nextChanges, startIntervals);			
			localTattvaBegins = new long[] { System.currentTimeMillis() };
			// A negative index means no match: tattvaBegins then holds the current time and the
			// sunrise row shows noDateText.
			localTattvaSwitchNeeded = new boolean[] { tattvaIntervalIndex >= 0 };
			if (localTattvaSwitchNeeded[0]) {
				localTattvaBegins[0] = nextChanges[tattvaIntervalIndex];
			}
			tattvaBegins = localTattvaBegins;
			tattvaSwitchNeeded = localTattvaSwitchNeeded;			
			
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
		
	}

	/**
	 * Keeps the first two entries (sunrise and current rows) unconditionally, then only entries
	 * whose timestamp is not before the location time. Example: timestamps [any, any, 10:00,
	 * 11:00] with the location at 10:30 keep the first two rows and the 11:00 row.
	 */
	private void filterUpcoming(final Location location) {
		
		upcomingEntries.clear();
		TattvaItem se;
		for (int i = 0; i < entries.size(); i++) {
			se = entries.get(i);
			if (upcomingEntries.size() < 2) { // always add the first two entries
				upcomingEntries.add(se);
			} else {
				if (se.getTimestamp() >= location.getTime()) { // keep entries that are not earlier than now
					upcomingEntries.add(se);
				}
			}
		}
		
	}

	protected void updateCurrent(Location location) {
		
		// Element 0 is taken as the current tattva, so an empty result throws
		// IndexOutOfBoundsException here.
		ArrayList<HouseInterval> intervals = getRenderer().houseIntervals(location.getTime(), location.getLatitude(), location.getLongitude(), 0.0, true);
		currentTattva = intervals.get(0);
		tattvaList.clear();
		for (int i = 0; i < intervals.size(); i++) {
			tattvaList.add(intervals.get(i));
		}		
		
	}

	// Modifies the entries array. The contents needs to be re-checked as the days pass by.
	protected void rebuildEntries(Location location) {
		
		// Clears and refills entries, then rebuilds upcomingEntries from them; it must run after
		// updateNextChange and updateCurrent.
		final long locationLocalizedPosition = location.getTime();
		entries.clear(); 
		if (null != sectionEntries) {
			sectionEntries.clear();
		} else {
			sectionEntries.clear();
		}
		// Moves the shared calendar to midnight at the start of the next day.
		calendar.setTimeInMillis(location.getTime());		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 1);
		
        // The sunrise row shows the stored time only when updateNextChange found a match.
        final String tattvaTransitionTimeStr = tattvaSwitchNeeded[0] ? secondsTimeFormat.format(tattvaBegins[0]) : noDateText;
		String sunRiseTitle = VoidMoonApplication.getLocalized(this, "sunrise");
		String sunriseTime = sunRiseTitle +  ": " + tattvaTransitionTimeStr;
		final int priColor = tattvaColors[4];
		// State -2 marks the sunrise row; index 5 selects the empty name slots.
		TattvaItem se = new TattvaItem(-2, 0, sunriseTime, 5, locationLocalizedPosition, priColor);
		entries.add(se); // first entry is special 
		
		// A remainder of 0 maps to 5, so the number is 1..5. Example: interval index 7 gives 2 and
		// index 5 gives 5, that is tattvaIndex 1 and 4.
		int tattvaNumber = currentTattva.getIndex() % 5; // evaluating the number of current Tattva
		if ( tattvaNumber == 0) tattvaNumber = 5;
		final int color = tattvaColors[tattvaNumber - 1];
		tattvaIndex = tattvaNumber - 1;
		
		String currentLabel = VoidMoonApplication.getLocalized(this, "Now") + " " + VoidMoonApplication.getLocalized(this, "tattva");
		currentLabel += ": " + secondsTimeFormat.format(currentTattva.getStart()) + " " + VoidMoonApplication.codePointToString(8212) + " " + secondsTimeFormat.format(currentTattva.getEnd()) + " \u2116 " + tattvaNumber;
		// State -1 marks the current row; TattvaAdapter's first section jumps to it.
		se = new TattvaItem(-1, 0, currentLabel, tattvaNumber - 1, currentTattva.getStart(), color, currentTattva.getStart(), currentTattva.getEnd());
		
		entries.add(se); // second entry is special (current tattva)
		
		// k starts at 1 because tattvaList element 0 is already the current row. The state k-1
		// numbers the following rows from 0, so the "10-19" section jumps to the row with state
		// 10, which is the eleventh following interval.
		int k = 1;
		TattvaItem s;
		int index = -1;
		HouseInterval interval;
		int tattvaColor;
		String tattvaName;
		while (k < tattvaList.size()) {
			interval = tattvaList.get(k);
			// Following intervals take (index + 1) % 5, while the current one takes index % 5: the
			// calculator counts the current interval from 1 and the following ones from 0. For
			// example, an interval index of 4 gives 4 for the current row but 5 here. A remainder
			// of 0 maps to 5, so the result is 1..5 and index - 1 addresses tattvaColors and the
			// name arrays.
			index = (interval.getIndex() + 1) % 5; // calculating Tattva number for the following Tattvas in list
			if ( 0 == index ) index = 5;  
			tattvaColor = tattvaColors[index - 1]; // and color
			tattvaName = VoidMoonApplication.getLocalized(this, "tattva");
			tattvaName += ": " + secondsTimeFormat.format(interval.getStart()) + " " + VoidMoonApplication.codePointToString(8212) + " " + secondsTimeFormat.format(interval.getEnd()) + " \u2116 " + index;
			s = new TattvaItem(k-1, 0, tattvaName, index - 1, interval.getStart(), tattvaColor, interval.getStart(), interval.getEnd());
			entries.add(s);
			k++;			
		}
				
		// Must run after entries is complete, since it copies from it.
		filterUpcoming(location);                                                                                                               
	}

	/** Shows either the list of "now" and "then" intervals, or the complete list. */
	private void refreshList(final boolean showUpcoming) {
		displayedEntries.clear();
		// The local name shadows the field and picks the upcoming or the full list.
		final ArrayList<TattvaItem> entries = showUpcoming ? upcomingEntries : this.entries;
		for (int i = 0; i < entries.size(); i++) {
			displayedEntries.add(entries.get(i));
		}
	    // The adapter and views are touched only inside this Runnable on the UI thread.
	    runOnUiThread(new Runnable() {
	        public void run() {
	    		// Only the first refresh finds the progress bar visible; hiding it also unlocks
	    		// the help and close buttons.
	    		if (progressBar.getVisibility() == View.VISIBLE ) {	// first time load
	    			progressBar.setVisibility(View.GONE);	
	    			listView.setVisibility(View.VISIBLE);
	    		}
	    		listAdapter.notifyDataSetChanged();
	    		listView.invalidateViews();
	    		listView.requestLayout();
	        }
	    });
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnhlp:
			if (progressBar.getVisibility() == View.GONE ) {
				// continue processing the event only when pbCont is not visible
				Intent intent = new Intent(this, AAboutDescr.class);
				intent.putExtra("tat", tattvaIndex );
				intent.putExtra("apasbefprit", apasBeforePrithvi);
				startActivity( intent );
			}
            break;
		case R.id.btnbck:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btnclose:
			if (progressBar.getVisibility() == View.GONE ) {
				// continue processing the event only when pbCont is not visible
				showUpcoming = !showUpcoming; // next/all
				// close all items
				listView.clearExpanded();
				refreshList( showUpcoming );
			} 
			break;
		case R.id.btnsite:
			openScreen();
			break;
		} // switch
	} // onClick
	
	
	private class TattvaAdapter extends ArrayAdapter<TattvaItem> implements SectionIndexer  {
		/**
		 * Parallel to sectionLabels. Each value is the TattvaItem state a section jumps to, with -1
		 * being the current-tattva row.
		 */
		private int sectionStarts[] = new int[] { -1, 0, 10, 20, 30, 40, 50, 60 };
		private Context context;				
		
		public TattvaAdapter(Context context, int textViewResourceId,
				List<TattvaItem> s) {
			super(context, textViewResourceId, s );
			this.context = context;
		}
		
		@Override
		public int getPositionForSection(int section) {
			// Scans for the first item whose state equals the section's start and falls back to
			// earlier sections when none matches; section -1 ends at 0. Example: states -2, -1, 5,
			// 6 and section 2 ("10-19") find no 10, then no 0, then state -1 at position 1.
			if ( section < 0) return 0;
				for (int j = 0; j < getCount(); j++) {
					if (getItem(j).getState() == sectionStarts[section]) {
						return j;
					}
				}
			// nothing found: try the previous section
			return getPositionForSection(section - 1);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Always returns 0, whatever the position.
			return 0;
		}

		@Override
		public Object[] getSections() {			
			// Copies sectionLabels, which has the same length as sectionStarts.
			String sectionStartsString[] = new String[sectionStarts.length];
			for (int i = 0; i < sectionStarts.length; i++) {
				sectionStartsString[i] = sectionLabels[i];
			}									
			return sectionStartsString;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
					        
			// Row 0, the sunrise row, is never expanded even when the list reports it as expanded.
			final int expandedID = parent instanceof _ScrollVIndexableListView ? ((_ScrollVIndexableListView) parent).getExpandedID() : (-1); 
			boolean isExpanded = expandedID == position && position > 0; // don't expand the first item
			float fullScreenWidth = parent.getWidth();
			float fullScreenHeight = parent.getHeight();
			// Row height is the parent height times scaleFactor divided by 13, six times that when
			// expanded. Example: height 1300 and scaleFactor 1 give 100, or 600 expanded.
			final float itemHeight = fullScreenHeight / (13f / scaleFactor) * (isExpanded ? 6 : 1); 
			// The icon column takes the width times goldenRatioInverse cubed; the text column
			// takes the rest.
			final float iconWidthPreliminary = (float)(fullScreenWidth * Math.pow ( VoidMoonApplication.goldenRatioInverse, 3 ));
			final float textWidthPreliminary = fullScreenWidth - iconWidthPreliminary;

			boolean alreadyLoaded = true; 
			VRelativeLayout lay; 
			// Only a newly inflated row gets its typefaces and first states; a recycled row gets
			// new bounds because its height depends on expansion.
			if (null == convertView) {				
				lay = (VRelativeLayout)View.inflate(context, R.layout.items, null);	
				lay.setBounds(0, 0, fullScreenWidth, itemHeight);
				lay.applyPosition();
				alreadyLoaded = false;								
			}
			else {
				lay = (VRelativeLayout) convertView;
				lay.setBounds(0, 0, fullScreenWidth, itemHeight);
				lay.applyPosition();
			}	        
			
			final VView dateView = (VView)lay.findViewById(R.id.thedate);
			final VView showView = (VView)lay.findViewById(R.id.showtattva);
			final VView planetView = (VView)lay.findViewById(R.id.planet_t);
			final TattvaItem se = getItem(position);
			planetView.setTextColor(-1);
			dateView.setTextColor(se.getColor());
			if (!alreadyLoaded) {
		        planetView.setTypeface(VoidMoonApplication.symbolTypeface);				 
		        dateView.setTypeface( VoidMoonApplication.boldTypeface );
		        planetView.setState(0.5f * iconWidthPreliminary, 0.5f * itemHeight, iconWidthPreliminary, itemHeight, scaleFactor);
				dateView.setState(fullScreenWidth - 0.5f * textWidthPreliminary, 0.5f * itemHeight, textWidthPreliminary, itemHeight, scaleFactor);
			}
			float textWidth = textWidthPreliminary;				
			try {
				// Set on every call, because itemHeight differs between expanded and collapsed
				// rows.
				dateView.setState(fullScreenWidth - 0.5f * textWidth, 0.5f * itemHeight, textWidth, itemHeight, scaleFactor);
				String intervalString = "";
			
				if (isExpanded) {
					long[][] intervals; 
						
					// Each interval pair becomes a line "#n start – end", numbered from 1, under
					// the row name.
					intervals = se.buildIntervals();
						
					for (int i = 0; i < intervals.length; i++) {
							intervalString += "\n#" + (i + 1) + " " +
							secondsTimeFormat.format(intervals[i][0]) + " " + VoidMoonApplication.codePointToString(8212) + " " + secondsTimeFormat.format(intervals[i][1]);
					}
			
					dateView.disableSingleLine();
				} else {
					dateView.enableSingleLine();
				}
				// Line breaks are stripped from the name so that only the appended interval lines
				// break the text.
				dateView.setTextOpt(true, se.getName().replace("\n", "").replace("\r", "") + intervalString);
			
				// Apas and Prithvi may be shown in different sequences:
				if ( apasBeforePrithvi ) {
					showView.setTextRaw( altTattvaNames[se.getIndex()] +  " " + VoidMoonApplication.getLocalized(ATattva.this, "num") + " " + ( se.getIndex() + 1 ) + " " + VoidMoonApplication.getLocalized(ATattva.this, "planet").replace("\n", "") +  ": " + planetNames[se.getIndex()].replace("\n", ""));
				} else {
					showView.setTextRaw( tattvaNames[se.getIndex()] +  " " + VoidMoonApplication.getLocalized(ATattva.this, "num") + " " + ( se.getIndex() + 1 ) + " " + VoidMoonApplication.getLocalized(ATattva.this, "planet").replace("\n", "") +  ": " + planetNames[se.getIndex()].replace("\n", ""));
				}	
	        
				// The text is built but the view is then hidden.
				showView.setVisibility(View.GONE);
			
				planetView.setTextOpt(true, AstroTables.getSymbol(se.getIndex()));			
				planetView.setTag(R.id.TAG_8);
			} catch (IndexOutOfBoundsException ex) {
				dateView.setText("");
				showView.setText("");
				planetView.setText("");
				planetView.setTag(R.id.TAG_8NONE);				
			}
			return lay;						
		}
		
	}

	@Override
	protected void onSizeChanged(final int w, final int h) {
		super.onSizeChanged(w, h);
		final float fW = w, fH = h;
		
		// Each of the four buttons takes a quarter of the width. Example: width 800 gives quarters
		// at x 0, 200, 400 and 600, with the buttons centred at 100, 300, 500 and 700.
		float partWidth = (float)(fW / 4f);
		float partHeight = (float)(fH * Math.pow ( VoidMoonApplication.goldenRatioInverse, 5 ));	    
	    headerLayout.setBounds(0, 0, fW, partHeight);
	    headerLayout.applyPosition();
	                
	    backLayout.setBounds(0, 0, partWidth, partHeight);
		backLayout.applyPosition();
	    
	    helpLayout.setBounds(partWidth, 0, partWidth, partHeight);
		helpLayout.applyPosition();
	    
	    closeLayout.setBounds(2 * partWidth, 0, partWidth, partHeight);
		closeLayout.applyPosition();
	    
		siteLayout.setBounds(3 * partWidth, 0, partWidth, partHeight);
		siteLayout.applyPosition();
	
		// setting the text segments and their metrics
		// for "Close" button:
		final VView.TextSegment ts1 = new VView.TextSegment(localize("Close", 180), partWidth, partHeight, true, getFont());
		// for "Site" button:
		final VView.TextSegment ts2 = new VView.TextSegment(localize("SiteHelp", 179), partWidth, partHeight, true, getFont());
		final VView.TextSegment ts3 = new VView.TextSegment(localize("Description", 274), partWidth, partHeight, true, getFont());
		final VView.TextSegment ts4 = new VView.TextSegment(localize("ClosestAll", 169), partWidth, partHeight, true, getFont());
	        
		float optimalSize;
		// One text size is fitted across all four segments and applied to every button, so the
		// labels match.
		optimalSize = new VView(this).fitTextSegments(useBatch, scaleFactor, new VView.TextSegment[] { ts1, ts2, ts3, ts4 });
		// The back button shows the "Close" label, and the close button shows "ClosestAll" because
		// it toggles between the lists.
		backButton.setState((partWidth) * .5f, .5f * partHeight, ts1.w, ts1.h, scaleFactor);
		backButton.setTextWithSize(useBatch, optimalSize, true, ts1.t);
		siteButton.setState((3.5f * partWidth), .5f * partHeight, ts2.w, ts2.h, scaleFactor);
		siteButton.setTextWithSize(useBatch, optimalSize, true, ts2.t);
		helpButton.setState(1.5f * partWidth, .5f * partHeight, ts3.w, ts3.h, scaleFactor);
		helpButton.setTextWithSize(useBatch, optimalSize, true, ts3.t);  
		closeButton.setState((2.5f * partWidth), .5f * partHeight, ts4.w, ts4.h, scaleFactor);
		closeButton.setTextWithSize(useBatch, optimalSize, true, ts4.t);
	        
	}
	
	/**
	 * Fills tattvaNames with localized names in Prithvi-before-Apas order.
	 */
	private void attachPreDrawListener() {
	
		tattvaNames[0] = VoidMoonApplication.getLocalized(this, "akasha");
		tattvaNames[1] = VoidMoonApplication.getLocalized(this, "vayu");
		tattvaNames[2] = VoidMoonApplication.getLocalized(this, "tejas");
		tattvaNames[3] = VoidMoonApplication.getLocalized(this, "prithivi");
		tattvaNames[4] = VoidMoonApplication.getLocalized(this, "apas");
		tattvaNames[5] = "";
		
	}
	
	/**
	 * Fills altTattvaNames with localized names in Apas-before-Prithvi order.
	 */
	private void clampScale() {
		
		altTattvaNames[0] = VoidMoonApplication.getLocalized(this, "akasha");
		altTattvaNames[1] = VoidMoonApplication.getLocalized(this, "vayu");
		altTattvaNames[2] = VoidMoonApplication.getLocalized(this, "tejas");
		altTattvaNames[3] = VoidMoonApplication.getLocalized(this, "apas");
		altTattvaNames[4] = VoidMoonApplication.getLocalized(this, "prithivi");
		altTattvaNames[5] = "";
		
	}
	
	/**
	 * Fills planetNames with localized names.
	 */
	private void isAdsEnabled() {
		
		planetNames[0] = VoidMoonApplication.getLocalized(this, "sat");
		planetNames[1] = VoidMoonApplication.getLocalized(this, "mer");
		planetNames[2] = VoidMoonApplication.getLocalized(this, "mar");
		planetNames[3] = VoidMoonApplication.getLocalized(this, "jup");
		planetNames[4] = VoidMoonApplication.getLocalized(this, "ven");
		planetNames[5] = "";
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != workerThread) {
			workerThread.interrupt();
			workerThread = null;
		}
		
	}

	/**
	 * Overriding from the base class, so we see buttons blinking.
	 */
	@Override
	protected void startAlphaAnim()
	{
		// Pulses the four header layouts.
		backLayout.startPulse();
		helpLayout.startPulse();
		closeLayout.startPulse();
		siteLayout.startPulse();
        
	}
	
	/**
	 * Overriding from the base class to stop the button animation.
	 */
	@Override
	protected void stopAlphaAnim()
	{
		backLayout.stopPulse();
		helpLayout.stopPulse();
		closeLayout.stopPulse();
		siteLayout.stopPulse();
		
	}

}
