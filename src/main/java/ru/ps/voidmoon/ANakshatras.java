/*
 * Lists nakshatra transitions around the current location time in a fast-scroll list under a
 * four-button header. onCreate builds the header, takes the shared event list from
 * VoidMoonApplication and calls resumeAdContainer to choose the rows. When the location time lies
 * inside AstroTables.tableRange, the rows come from the stored events; otherwise they come from
 * sign changes computed by the renderer. resumeAdContainer installs a new NakshatraAdapter each
 * time and runs again whenever the btnclose button flips compactMode. onSizeChanged lays out the
 * header, while the adapter sizes its rows from the list's size and indexes them with the labels
 * inflateNativeAd writes.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.ps.calc.NakEvent;

public class ANakshatras extends BaseLocation implements View.OnClickListener {

	/**
	 * Section titles shared by all instances and read by NakshatraAdapter.getSections; slot 0 is
	 * the localized "Now" and slots 1 to 14 are year labels, matching the 15 entries of
	 * sectionStarts.
	 */
	private static String sectionLabels[] = new String[15];

	/**
	 * When true, resumeAdContainer lists every stored event instead of only the window around now;
	 * flipped by the btnclose button.
	 */
	private boolean compactMode = false;
	/**
	 * Set by resumeAdContainer when the location time is outside AstroTables.tableRange or no
	 * stored events exist; rows then come from the renderer instead.
	 */
	private boolean outOfRange = false;
	private VRelativeLayout headerLayout;
	private VRelativeLayout column1Layout;
	private VView backButton;
	private VRelativeLayout column2Layout;
	private VView helpButton;
	private VRelativeLayout column3Layout;
	private VView closeButton;
	private VRelativeLayout column4Layout;
	private VView siteButton;
	private ArrayList<Record> listItems;
	/**
	 * Indices into nakEntries picked for the list in the default mode; cleared and refilled on
	 * every in-range call of resumeAdContainer.
	 */
	private ArrayList<Integer> matchIndices = new ArrayList<Integer>();
	private String nakNames[];
	private ArrayList<SavedPoint> nakEntries = new ArrayList<SavedPoint>();
	/**
	 * Sent as the "nak" extra by the help button; set while rows are built to the nakshatra in
	 * progress, and kept from before when no row qualifies.
	 */
	private int selectedNak = 0;

	@Override
	protected void startAlphaAnim() {
		// The column layouts are created in onCreate, so this hook relies on onCreate having run
		// first.
		column1Layout.startPulse();
		column2Layout.startPulse();
		column3Layout.startPulse();
		column4Layout.startPulse();
	}

	@Override
	protected void stopAlphaAnim() {
		column1Layout.stopPulse();
		column2Layout.stopPulse();
		column3Layout.stopPulse();
		column4Layout.stopPulse();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fills the static section labels before any adapter can ask for them.
		inflateNativeAd();

		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.anak);
		super.onCreate(savedInstanceState);

		nakNames = getResources()
				.getStringArray(R.array.naksFull);

		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);

		column1Layout = new VRelativeLayout(this);
		backButton = (VView) findViewById(R.id.btnbck);
		backButton.setTypeface(getFont());
		backButton.setTextColor(Color.WHITE);
		column2Layout = new VRelativeLayout(this);
		helpButton = (VView) findViewById(R.id.btnhlp);
		helpButton.setTypeface(getFont());
		helpButton.setTextColor(Color.WHITE);
		column3Layout = new VRelativeLayout(this);
		closeButton = (VView) findViewById(R.id.btnclose);
		closeButton.setTypeface(getFont());
		closeButton.setTextColor(Color.WHITE);
		column4Layout = new VRelativeLayout(this);
		siteButton = (VView) findViewById(R.id.btnsite);
		siteButton.setTypeface(getFont());
		siteButton.setTextColor(Color.WHITE);

		headerLayout.addView(column1Layout, 0);
		headerLayout.addView(column2Layout, 0);
		headerLayout.addView(column3Layout, 0);
		headerLayout.addView(column4Layout, 0);

		backButton.setOnClickListener(this);
		siteButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// Loads the events only when the shared list is absent or empty; it can still be empty
		// afterwards, which resumeAdContainer treats as out of range.
		nakEntries = VoidMoonApplication.nodeEvents;
		if (nakEntries == null || nakEntries.size()==0) {
			VoidMoonApplication.loadNodeEvents(this);
			nakEntries = VoidMoonApplication.nodeEvents;
		}
		
		resumeAdContainer();

	}

	/**
	 * Rebuilds all rows from scratch and sets a new adapter, so calling it again after compactMode
	 * changes replaces the whole list.
	 */
	private void resumeAdContainer() {
	    Location location = getCurrentLocation();		
		// The location's timestamp serves as "now" for everything below.
		outOfRange = location.getTime() < AstroTables.tableRange[0]
			|| location.getTime() > AstroTables.tableRange[1]
			|| nakEntries == null || nakEntries.size()==0;
		listItems = new ArrayList<Record>();
		
		if (!outOfRange) {
			matchIndices.clear();
			long time = location.getTime();
			long current;
			boolean isMatching = false;
			int firstIndex = 0;
			int nextIndex = 0;
			// Collect the entry just before now and every entry up to the look-ahead limit
			for (int i = 0; i < nakEntries.size(); i++) {
				current = nakEntries.get(i).getTime();

				if (isMatching) {

					// Scanning stops at the first event at least threeWeeksMillis after now; later
					// events are not examined.
					if (time + VoidMoonApplication.threeWeeksMillis <= current) {
						break;
					} else {
						matchIndices.add(nextIndex);
						nextIndex++;
					}
				} else {
					// nextIndex always equals i here. Example: with events t0<t1<t2<t3 and now
					// between t1 and t2, i=0 and 1 only advance; at i=2 indices 1 (the nakshatra
					// in progress) and 2 are added and firstIndex becomes 2; t3 joins only if it
					// is under three weeks after now.
					if (time > current) {
						nextIndex++;
					} else {
						isMatching = true;
						// When the very first event is already at or after now there is no earlier
						// one, so the index is clamped to 0.
						matchIndices.add(nextIndex - 1 >= 0 ? nextIndex - 1 : 0);
						matchIndices.add(nextIndex);
						firstIndex = nextIndex;
						nextIndex++;
					}
				}
			}

			
			// matchIndices stays empty when every event lies before now.
			if (matchIndices.size() > 0) {
				selectedNak = nakEntries.get(matchIndices
						.get(0)).getNakshatra();
			}
			if (!compactMode) {
				boolean firstItem = true;
				for (int i = 0; i < matchIndices.size(); i++) {
					// The first row, the nakshatra in progress, gets id 0 so it falls in the "Now"
					// section; later rows get a year-month key from makeDateKey for the
					// fast-scroll index. Rank -1 is later applied as the text colour.
					if (firstItem) {
						firstItem = false;
						listItems.add(new Record(0, nakNames[nakEntries
								.get(matchIndices.get(i)).getNakshatra()]
								+ " ("
								+ VoidMoonApplication.getPeriodLabel(nakEntries
										.get(matchIndices.get(i)).getNakshatra())
								+ ") ", dayMonthSecondsFormat
								.format(nakEntries.get(matchIndices.get(i))
										.getTime()), nakEntries.get(
								matchIndices.get(i)).getNakshatra(), -1));
					} else {

						calendar.setTimeInMillis(nakEntries.get(
								matchIndices.get(i)).getTime());
						// Calendar.MONTH is zero-based, so January passes 0 to makeDateKey.
						int mont = calendar.get(Calendar.MONTH);
						int year = calendar.get(Calendar.YEAR);

						listItems.add(new Record(
								VoidMoonApplication.makeDateKey(year, mont),
								nakNames[nakEntries.get(matchIndices.get(i))
										.getNakshatra()]
										+ " ("
										+ VoidMoonApplication.getPeriodLabel(nakEntries
												.get(matchIndices.get(i))
												.getNakshatra()) + ") ",
								dayMonthSecondsFormat.format(nakEntries.get(
										matchIndices.get(i)).getTime()),
								nakEntries.get(matchIndices.get(i)).getNakshatra(),
								-1));
					}
				}
				
			} else {
				// Every stored event is listed; only the one at firstIndex, the first at or after
				// now, gets id 0 and the highlight rank -1788359, and all others are keyed by year
				// and month.
				for (int i = 0; i < nakEntries.size(); i++) {
					SavedPoint item = nakEntries.get(i);

					if (i != firstIndex) {
						calendar.setTimeInMillis(item.getTime());
						int mont = calendar.get(Calendar.MONTH);
						int year = calendar.get(Calendar.YEAR);

						listItems.add(new Record(VoidMoonApplication
								.makeDateKey(year, mont), nakNames[item
								.getNakshatra()]
								+ " ("
								+ VoidMoonApplication.getPeriodLabel(item
										.getNakshatra()) + ") ",
								dayMonthSecondsFormat.format(item.getTime()),
								item.getNakshatra(), -1));
					} else {
						listItems
								.add(new Record(0, nakNames[item.getNakshatra()]
										+ " ("
										+ VoidMoonApplication
												.getPeriodLabel(item.getNakshatra())
										+ ") ", dayMonthSecondsFormat
										.format(item.getTime()), item
										.getNakshatra(), -1788359));
					}
				}
				
			}
		} else {

			Record item;
			long time;
			time = location.getTime();
			// three days back, fourteen days ahead
			long startRange = location.getTime() - 259200000L;
			long endRange = location.getTime() + 1209600000L;
			ArrayList<NakEvent> v;
			// Sidereal only for this query, tropical again afterwards.
			getRenderer().setTropical(false);
			v = getRenderer().signChanges(startRange, endRange);
			getRenderer().setTropical(true);

			if (v.size() > 0) {
				for (int i = 0; i < v.size(); i++) {
					// An event is shown only if the next event starts after now. The last event is
					// never shown because nothing marks its end. Only the first row shown, the
					// nakshatra in progress, gets the highlight and is the one help opens; every row
					// lands in section 0.
					if (i < v.size() - 1) {

						if (time < v.get(i + 1).time) {
							if (listItems.isEmpty()) {
								selectedNak = v.get(i).code;
							}
							item = new Record(0, nakNames[v.get(i).code]
									+ " ("
									+ VoidMoonApplication
											.getPeriodLabel(v.get(i).code)
									+ ") ", slashDateTimeFormat.format(v.get(i).time),
									v.get(i).code, listItems.isEmpty() ? -1788359 : -1);
							listItems.add(item);
						}
					}
				}
			}

		}		
		
		// A fresh adapter each time also means the label text size is measured again on its first
		// getView.
		NakshatraAdapter adapter = new NakshatraAdapter(this,
				android.R.layout.simple_list_item_1, listItems);
		_ScrollVIndexableListView listView = (_ScrollVIndexableListView) findViewById(R.id.listview);
		listView.setShowText(true);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ANakshatras", "VoidMoon: onDestroy()");
	}

	@Override
	public void onClick(View view) {

		Intent intent;

		// Back finishes with RESULT_OK, help opens AAboutDescr for selectedNak, btnclose toggles
		// compactMode and rebuilds the list, and btnsite calls openScreen.
		switch (view.getId()) {
		case R.id.btnbck:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btnhlp:
			intent = new Intent(this, AAboutDescr.class);
			intent.putExtra("nak", selectedNak);
			startActivity(intent);
			break;
		case R.id.btnclose:
			compactMode = !compactMode;
			resumeAdContainer();
			break;
		case R.id.btnsite:
			openScreen();
			break;
		}
	}

	public void inflateNativeAd() {

		sectionLabels[0] = VoidMoonApplication.getLocalized(this, "Now");
		// Years 2016 to 2029 fill slots 1 to 14: 2016 gives "'2016" in slot 1 and 2029 gives
		// "'2029" in slot 14.
		for (int i = 2016; i < 2030; i++) {
			sectionLabels[i - 2016 + 1] = "'" + i;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);

		final double INV_PHI = VoidMoonApplication.goldenRatioInverse;
		// Each column is a quarter of the width; for w = 1080, w4 = 270 and the columns start at
		// 0, 270, 540 and 810. The header height is h times INV_PHI to the fifth power.
		float w4 = w / 4f;
		float h2 = (float) (h * Math.pow(INV_PHI, 5.0f));
		headerLayout.setBounds(0, 0, w, h2);
		headerLayout.applyPosition();
		
		column1Layout.setBounds(0, 0, w4, h2);
		column1Layout.applyPosition();
		
		column2Layout.setBounds(w4, 0, w4, h2);
		column2Layout.applyPosition();
		
		column3Layout.setBounds(w4 * 2, 0, w4, h2);
		column3Layout.applyPosition();
		
		column4Layout.setBounds(w4 * 3, 0, w4, h2);
		column4Layout.applyPosition();
		
		VView.TextSegment segs[] = new VView.TextSegment[4];
		segs[0] = new VView.TextSegment(localize("Close", 180), w4, h2, true,
				getFont());
		segs[1] = new VView.TextSegment(localize("SiteHelp", 179), w4, h2,
				true, getFont());
		segs[2] = new VView.TextSegment(localize("Description", 274), w4,
				h2, true, getFont());
		segs[3] = new VView.TextSegment(localize("ClosestAll", 169), w4,
				h2, true, getFont());

		// All four labels are fitted together so the buttons share one text size.
		float textSize = new VView(this).fitTextSegments(useBatch, scaleFactor,
				segs);
		ru.ps.voidmoon.VView.TextSegment sg = segs[0];
		// Buttons are centred in their columns: back in the first, help in the second, btnclose in
		// the third, site in the fourth. Label keys go back "Close", site "SiteHelp", help
		// "Description", btnclose "ClosestAll".
		backButton.setState(w4 / 2.0f, h2 / 2.0f, sg.w, sg.h, scaleFactor);
		backButton.setTextWithSize(useBatch, textSize, true, sg.t);

		sg = segs[1];
		siteButton.setState(w4 / 2.0f + w4 * 3f, h2 / 2.0f, sg.w, sg.h,
				scaleFactor);
		siteButton.setTextWithSize(useBatch, textSize, true, sg.t);

		sg = segs[2];
		helpButton.setState(w4 / 2.0f + w4, h2 / 2.0f, sg.w, sg.h,
				scaleFactor);
		helpButton.setTextWithSize(useBatch, textSize, true, sg.t);

		sg = segs[3];
		closeButton.setState(w4 / 2.0f + w4 * 2f, h2 / 2.0f, sg.w, sg.h,
				scaleFactor);
		closeButton.setTextWithSize(useBatch, textSize, true, sg.t);

	}

	private class NakshatraAdapter extends ArrayAdapter<Record> implements
			SectionIndexer {

		/**
		 * Compared by getPositionForSection against Record ids; index i pairs with
		 * sectionLabels[i].
		 */
		private int sectionStarts[] = new int[] { 0, 201600, 201700, 201800,
				201900, 202000, 202100, 202200, 202300, 202400, 202500, 202600,
				202700, 202800, 202900 };
		/**
		 * The label text size is computed once, from the first parent width seen by getView.
		 */
		private boolean measured = false;
		private float textSize = 10.0f;
		private Context context;

		public NakshatraAdapter(Context context, int textViewResourceId,
				List<Record> objects) {
			super(context, textViewResourceId, objects);

			this.context = context;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Looks for a record whose id equals sectionStarts[i] exactly, stepping back one
			// section at a time when none does, and returns 0 if nothing matches. Example: section
			// 3 with no row keyed 201800 tries 201700, then 201600, then id 0.
			int i = sectionIndex;
			while (true) {
				if (i < 0)
					break;
				for (int j = 0; j < getCount(); j++) {
					if (getItem(j).getId() == sectionStarts[i]) {
						return j;
					}
				}
				i--;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			float w = parent.getWidth();
			// Row height is parent height times scaleFactor over 13; with scaleFactor 1 and a 1300
			// px list each row is 100 px. The name column takes w times INV_PHI squared and the
			// title the rest.
			float h = parent.getHeight() / (13.0f / scaleFactor);
			ru.ps.voidmoon.VRelativeLayout layout;
			ru.ps.voidmoon.VView txt;
			boolean newView = false;
			double INV_PHI = VoidMoonApplication.goldenRatioInverse;
			float partWidth = (float) (w * Math.pow(INV_PHI, 2.0f));
			float partRest = w - partWidth;

			if (measured == false) {
				measureSections(partWidth, h);
				measured = true;
			}

			// Bounds and child positions are set only on freshly inflated rows; recycled rows keep
			// theirs.
			if (convertView == null) {
				layout = (ru.ps.voidmoon.VRelativeLayout) ru.ps.voidmoon.VRelativeLayout.inflate(context,
						R.layout.itemsico2, null);
				layout.setBounds(0, 0, w, h);
				layout.applyPosition();
				newView = true;
			} else {
				layout = (ru.ps.voidmoon.VRelativeLayout) convertView;
			}

			txt = (ru.ps.voidmoon.VView) layout.findViewById(R.id.thedate);
			VView txtSunTime = (ru.ps.voidmoon.VView) layout.findViewById(R.id.showtxt);
			ru.ps.voidmoon.VView txtLabelPart = (ru.ps.voidmoon.VView) layout.findViewById(R.id.zod_t);
			ru.ps.voidmoon.VView eclipse = (ru.ps.voidmoon.VView) layout
					.findViewById(R.id.eclipse_t);

			Record entry = getItem(position);

			txtLabelPart.setTextColor(-1);
			eclipse.setTextColor(-1);
			// The rank chosen in resumeAdContainer becomes the name colour: -1 for plain rows,
			// -1788359 for the highlighted one.
			txt.setTextColor(entry.getRank());
			if (newView) {
				eclipse.setTypeface(VoidMoonApplication.symbolTypeface);
				txt.setState(partWidth / 2.f, h / 2.f, partWidth, h,
						scaleFactor);
				txtLabelPart.setState(w - partRest / 2.f, h / 2.f, partRest, h,
						scaleFactor);
			}

			txt.setTextWithSize(useBatch, textSize, true, entry.getName());
			
			txtLabelPart.setTextOpt(true,
					entry.getTitle());
			// Filled from nakNames but hidden straight after, as is the symbol view.
			txtSunTime.setTextRaw(nakNames[entry.getCount()]);
			txtSunTime.setVisibility(View.GONE);
			eclipse.setVisibility(View.GONE);
			txtLabelPart.setTag(R.id.TAG_8);
			eclipse.setTextRaw(CalendarData.getSymbol(4));
			eclipse.setTag(R.id.TAG_8);

			return layout;
		}

		private void measureSections(float partW, float h) {
			// Fits every possible "name (period) " label into the name column, so all rows share
			// one text size whatever nakshatras they show.
			VView.TextSegment segments[] = new VView.TextSegment[nakNames.length];
			String sunTime;
			for (int i = 0; i < nakNames.length; i++) {
				String nameStr = nakNames[i];
				sunTime = nameStr + " ("
						+ VoidMoonApplication.getPeriodLabel(i) + ")" + " ";

				segments[i] = new VView.TextSegment(sunTime, partW, h,
						true, getDefaultFont());
			}

			float textSize = new VView(context).fitTextSegments(useBatch, scaleFactor,
					segments);
			this.textSize = textSize;
		}

		@Override
		public Object[] getSections() {
			String[] sections = new String[sectionStarts.length];
			// sectionLabels has 15 slots, the same length as sectionStarts.
			for (int i = 0; i < sectionStarts.length; i++) {
				sections[i] = sectionLabels[i];
			}
			return sections;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0, so the fast-scroll overlay always shows the first
			// label.
			return 0;
		}

	}
	
	/**
	 * Left empty: location updates do not rebuild the list, which changes only on creation and on
	 * the btnclose toggle.
	 */
	@Override
	protected void onPositionReady(Location location) {

	}
}
