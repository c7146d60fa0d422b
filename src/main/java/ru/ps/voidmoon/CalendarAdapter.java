/*
 * Builds a month grid of seven columns and six rows. fillDays makes one cell per position: zeros
 * for leading blanks, then day numbers, each with its start time in dayMillis. getView draws each
 * cell in one of two layouts. Compact cells show the moon phase or an eclipse mark, plus a count
 * from the phase-time lists. Full cells show up to three event symbols that fillDayEvents finds.
 * The adapter shares one Calendar with its caller and moves it in fillDays, getView, dayStatus and
 * fillDayEvents, so the caller sets it to the wanted month before fillDays.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import ru.ps.astro.MoonInfo;
import ru.ps.calc.NakEvent;

@SuppressLint("ClickableViewAccessibility")
public class CalendarAdapter extends BaseAdapter {

	/**
	 * One entry per grid cell: 0 for a blank cell, otherwise the day of the month.
	 */
	public int[] dayNumbers;
	/**
	 * Parallel to dayNumbers: the day's time at the calendar's time of day when fillDays ran, or 0
	 * for blanks.
	 */
	public long[] dayMillis;
	private Calendar calendar;
	private Context context;
	private OnTouchListener touchListener;
	/**
	 * Static, so every adapter instance shares it. 0 means Sunday first, 1 means Monday first: the
	 * firstDayMonday arguments carry the first-Sunday setting.
	 */
	private static int firstDayIndex = 1;
	private ArrayList<DateSpan> ranges;
	private ArrayList<DateSpan> events;
	private ArrayList<DatePhase> markers;
	private ArrayList<DateSpan> visibleEvents;
	
	private ArrayList<DateSpan> visibleRanges;
	private ArrayList<DatePhase> visibleMarkers;
	
	/**
	 * Year and month of the shown month; index 2 is set only by the constructor. selectedDate
	 * keeps the constructor date so its cell can be highlighted.
	 */
	private int[] baseDate = new int[3];
	private int[] selectedDate = new int[3];
	
	private boolean compact = false;
	
	private float scale = 1.0f;
	
	/**
	 * Reference time; compact cells take the year and month for the moon phase from it.
	 */
	private long now = System.currentTimeMillis();
	private boolean northHemisphere = true;
	
	public CalendarAdapter(Context context, Calendar calendar,
			boolean firstDayMonday, OnTouchListener touchListener, OnClickListener clickListener, 
			ArrayList<ArrayList<Long>> phaseTimes, ArrayList<NakEvent> eclipses, ArrayList<DateSpan> events, 
			long now, float scale, boolean northHemisphere) {
		super();
		this.scale = scale;
		this.northHemisphere = northHemisphere;
		firstDayIndex = firstDayMonday ? 0 : 1;
		this.calendar = calendar;
		this.baseDate[0] = this.calendar.get(Calendar.YEAR);
		this.baseDate[1] = this.calendar.get(Calendar.MONTH);
		this.baseDate[2] = this.calendar.get(Calendar.DAY_OF_MONTH);
		this.selectedDate[0] = this.calendar.get(Calendar.YEAR);
		this.selectedDate[1] = this.calendar.get(Calendar.MONTH);
		this.selectedDate[2] = this.calendar.get(Calendar.DAY_OF_MONTH);
		this.context = context;
		this.touchListener = touchListener;
		this.clickListener = clickListener;
		// Moves the caller's calendar to day 1 of its month, which fillDays builds on.
		this.calendar.set(Calendar.DAY_OF_MONTH, 1);
		this.ranges = new ArrayList<DateSpan>();
		this.markers = new ArrayList<DatePhase>();
		this.visibleRanges = new ArrayList<DateSpan>();
		this.visibleMarkers = new ArrayList<DatePhase>();
		this.eventTimes = phaseTimes;
		this.events = events;
		this.now = now;
		this.eclipses = eclipses;
		fillDays();
	}
	
	public ArrayList<DateSpan> getEvents() {
		return events;
	}

	public void setFirstDayMonday(boolean firstDayMonday) {
		firstDayIndex = firstDayMonday ? 0 : 1;
	}
	
	public void setCompact(boolean compact) {
		this.compact = compact;
	}
	
	/**
	 * Takes effect at the next fillDays, which recomputes the visible subset; setMarkers and
	 * setFirstDayMonday work the same way.
	 */
	public void setRanges(ArrayList<DateSpan> ranges) {
		this.ranges = ranges;
	}

	public void setMarkers(ArrayList<DatePhase> markers) {
		this.markers = markers;
	}

	@Override
	public int getCount() {
		// The count is leading blanks plus days, not padded to a full 42 cells.
		return dayNumbers.length;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	private OnClickListener clickListener;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is cast but replaced below, so a new cell is inflated for every position.
		VRelativeLayout view = (VRelativeLayout) convertView;
		float w = parent.getWidth();
		float h = parent.getHeight();
		
		if ( compact ) {
			view = (VRelativeLayout) View.inflate(context, R.layout.ical, null);
			view.setTag(R.layout.ical);
		} else {
			view = (VRelativeLayout) View.inflate(context, R.layout.icalfull, null);
			view.setTag(R.layout.icalfull);
		}
		
		// Each cell is a seventh of the parent's width and a sixth of its height.
		float s0 = w/7.0f;
		float s1 = h/6.0f;
		view.setBounds(0, 0, s0, s1);
		view.applyPosition();
		// Index 0 sizes the date label. Index 1 sizes the icons: a third of the cell in full mode,
		// so three fit along the diagonal.
		float[] scales = 
			{
				(float) ( 1.0 - VoidMoonApplication.goldenRatioInverse ), 
				compact ? (float) VoidMoonApplication.goldenRatioInverse : 1f / 3f
			};
		float w0 = scales[0] * s0;
		float h0 = scales[0] * s1;
		float w1 = scales[1] * s0;
		float h1 = scales[1] * s1;
		VView date_t = (VView) view.findViewById(R.id.date_t);
		date_t.setTextColor(0xffffffff);
		
		date_t.setTag(R.id.TAG_6, dayMillis[position]);
		date_t.setTag(R.id.TAG_7, dayNumbers[position]);
		
		date_t.setFrame(s0 - 0.5f * w0, 0.5f * h0, w0 * scale, h0 * scale);
		// Blank cells get no background resource, and their label is not clickable.
		if (dayNumbers[position] == 0) {
			date_t.setClickable(false);
			date_t.setFocusable(false);
		} else if (baseDate[0] == selectedDate[0]
				&& baseDate[1] == selectedDate[1]
				&& dayNumbers[position] == selectedDate[2]) {
			view.setBackgroundResource(R.drawable.solidact);
		} else {
			view.setBackgroundResource(R.drawable.solid);
		}
		date_t.setTextOpt(true, "" + (dayNumbers[position] == 0 ? "" : dayNumbers[position]));
		
		int dayNumber = dayNumbers[position];
		
		if ( compact ) {
			
			VView icon = (VView) view.findViewById(R.id.date_icon_t);
			icon.setTextColor(0xffffffff);
			icon.setFrame(0.5f * w1, s1 - 0.5f * h1, w1 * scale, h1 * scale);
			
			VView md = (VView) view.findViewById(R.id.date_md);
			md.setOutline(0xff000000);
			md.setTextColor(0xffe4b639);
			md.setFrame(0.5f * w1, 0.5f * h1, (float) (w1 * VoidMoonApplication.goldenRatioInverse) * scale, (float) (h1 * VoidMoonApplication.goldenRatioInverse) * scale);
			
			if (dayNumber > 0) {
				calendar.setTimeInMillis(now);
				// Noon of the day, in the year and month of now rather than of baseDate.
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayNumber, 12, 0, 0);
				long dayTime = calendar.getTimeInMillis();
				String moonIcon = AstroTables.moonPhaseSymbol((new MoonInfo(dayTime)).phase, northHemisphere);
				// A day with an eclipses entry shows its status symbol instead of the moon phase.
				int dayStatus = dayStatus(dayNumber);
				icon.setVisibility(View.VISIBLE);
				icon.setTypeface(VoidMoonApplication.symbolTypeface);
				if (dayStatus != 0) {
					icon.setTextColor(dayStatus == 1 ? 0xffe4b639 : 0xffffffff);
					icon.setTextOpt(true, AstroTables.dayStatusSymbol(dayStatus));
				} else {
					icon.setTextColor(0xffffffff);
					icon.setTextOpt(true, moonIcon);
				}
				
				if (eventTimes != null && eventTimes.size() > 0) {
					// Index of the first event time after this day, within the period that contains it
					int count = 0;
					lbla: {
						// When lists 1 and 2 exist, the day must lie between the first time of
						// list 1 and the last time of list 2, or count stays 0. Each list is then
						// tried only within its own first and last times, the last being excluded.
						if ((eventTimes.size() <= 1 || dayTime >= eventTimes.get(1).get(0))
								&& (eventTimes.size() <= 2 || dayTime < eventTimes.get(2).get(
										eventTimes.get(2).size() - 1))) {

							if (eventTimes.size() > 0 && dayTime >= eventTimes.get(0).get(0)
									&& dayTime < eventTimes.get(0).get(eventTimes.get(0).size() - 1)) {
								ArrayList<Long> arrayList = eventTimes.get(0);
								// Counts entries at or before dayTime, which assumes ascending
								// times. With t0 < t1 < t2 < t3 and dayTime between t1 and t2, the
								// count is 2.
								for (int p = 0; p < arrayList.size(); p++) {
									if (dayTime < arrayList.get(p)) {
										break;
									}
									count++;
								}
							} else if (eventTimes.size() > 1 && dayTime >= eventTimes.get(1).get(0)
									&& dayTime < eventTimes.get(1).get(eventTimes.get(1).size() - 1)) {
								ArrayList<Long> arrayList = eventTimes.get(1);
								for (int p = 0; p < arrayList.size(); p++) {
									if (dayTime < arrayList.get(p)) {
										break;
									}
									count++;
								}
							} else if (eventTimes.size() > 2 && dayTime >= eventTimes.get(2).get(0)
									&& dayTime < eventTimes.get(2).get(eventTimes.get(2).size() - 1)) {
								ArrayList<Long> arrayList = eventTimes.get(2);
								for (int p = 0; p < arrayList.size(); p++) {
									if (dayTime < arrayList.get(p)) {
										break;
									}
									count++;
								}
							}

						}
					}
					md.setVisibility(View.VISIBLE);
					// Shown even when no list matched, as 0.
					md.setTextOpt(true, "" + count);
				}
			} else {
				icon.setVisibility(View.INVISIBLE);
			}
			
		} else {

			VView[] icons = 
				{ 
					(VView) view.findViewById(R.id.i0_t), 
					(VView) view.findViewById(R.id.i1_t), 
					(VView) view.findViewById(R.id.i2_t) 
				};
			
			// Icon centres step down the diagonal at (i + 0.5) icon sizes: 1/6, 1/2 and 5/6 of the
			// cell in full mode.
			for ( int i = 0; i < 3; i++ ) {
				icons[i].setOutline(0xff000000);
				icons[i].setTextColor(0xffffffff);
				icons[i].setVisibility(View.INVISIBLE);
				icons[i].setFrame(w1 * (i + 0.5f), (i + 0.5f) * h1, w1 * scale, h1 * scale);
			}
					
			// fillDayEvents rebuilds visibleEvents for this day, and only the first three matches
			// get icons.
			if (dayNumber > 0 && fillDayEvents(dayNumber)) {
				int curIconIndex = 0;
				for (int k = 0; k < visibleEvents.size(); k++) {
					final DateSpan range = visibleEvents.get(k);
					icons[curIconIndex].setVisibility(View.VISIBLE);
					icons[curIconIndex].setTypeface(VoidMoonApplication.symbolTypeface);
					// Type 12 events get a pink symbol; all others are white.
					if (range.getType() == 12) {
						icons[curIconIndex].setOutline(0xff000000);
						icons[curIconIndex].setTextColor(0xffef9a9a);
					} else {
						icons[curIconIndex].setOutline(0xff000000);
						icons[curIconIndex].setTextColor(0xffffffff);
					}
					icons[curIconIndex].setTextOpt(true, AstroTables.eventSymbol(range.getType()));
					curIconIndex++;
					if (curIconIndex >= 3) {
						break;
					}
				}
				
			}
			
		}
		
		if (touchListener != null) {
			view.setOnTouchListener(touchListener);
		}
		
		if ( clickListener != null ) {
			view.setOnClickListener(clickListener);
		}
		return view;
	}

	private ArrayList<NakEvent> eclipses;

	private ArrayList<ArrayList<Long>> eventTimes;

	/**
	 * Returns 1 if the first NakEvent on this day has type 0, 2 for any other type, and 0 if none
	 * falls on it. Leaves the calendar at that event's time. eclipses must not be null.
	 */
	private int dayStatus(final int dayNumber) {
		// Noon of the day in baseDate's month. Events are compared by calendar date in the
		// calendar's time zone, so any time within that date matches.
		calendar.set(baseDate[0], baseDate[1], dayNumber, 12, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		final int eventYear = calendar.get(Calendar.YEAR);
		final int eventMonth = calendar.get(Calendar.MONTH);
		final int eventDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		if( eclipses.size() > 0 ) {
			
			for( int i = 0; i < eclipses.size(); i++ ) {
				NakEvent data = eclipses.get(i);
				
				int dataType = data.code;
				long dataStart = data.time;
				
				// This overwrites the calendar, which is why the target day's fields were read
				// first.
				calendar.setTimeInMillis(dataStart);
				
				final int dataYear = calendar.get(Calendar.YEAR);
				final int dataMonth = calendar.get(Calendar.MONTH);
				final int dataDay = calendar.get(Calendar.DAY_OF_MONTH);
				
				if (eventYear == dataYear && eventMonth == dataMonth && eventDay == dataDay) {
					if (dataType == 0) {
						return 1;
					}
					return 2;				
				}
			}
			
		}
		  
		return 0;
	}
	
	public boolean fillDayEvents(int dayNumber) {
		calendar.set(baseDate[0], baseDate[1], dayNumber, 12, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		long dayBase = calendar.getTimeInMillis();

		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int eventYear = calendar.get(Calendar.YEAR);
		int eventMonth = calendar.get(Calendar.MONTH);
		int eventDay = calendar.get(Calendar.DAY_OF_MONTH);

		// Replaced on every call; getView reads it right after.
		visibleEvents = new ArrayList<DateSpan>();

		boolean isReady = false;

		for (int j = 0; j < events.size(); j++) {
			final DateSpan range = events.get(j);
			
			long since = range.getStart();
			calendar.setTimeInMillis(since);
			int sinceDOY = calendar.get(Calendar.DAY_OF_YEAR);
			int sinceYear = calendar.get(Calendar.YEAR);
			int sinceMonth = calendar.get(Calendar.MONTH);
			int sinceDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			long till = range.getEnd();
			calendar.setTimeInMillis(till);
			int tillDOY = calendar.get(Calendar.DAY_OF_YEAR);
			int tillYear = calendar.get(Calendar.YEAR);
			int tillMonth = calendar.get(Calendar.MONTH);
			int tillDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			// Stops at the first event that starts after this noon on a different day of the year.
			// This relies on events being ordered by start, and later events are not examined.
			if ((till > dayBase && since > dayBase && dayOfYear != sinceDOY)) {
				break;
			}
			// Matches events that start or end on this date, or that span it with both ends on
			// other days. For 10 Jan, an event from 9 Jan 20:00 to 11 Jan 02:00 matches by the
			// third test, and one from 10 Jan 18:00 matches by its start.
			if ( (eventYear == sinceYear && eventMonth == sinceMonth && eventDay == sinceDay)
					|| (eventYear == tillYear && eventMonth == tillMonth && eventDay == tillDay) 
					||
					((tillDOY != dayOfYear && dayOfYear != sinceDOY) && ( till > dayBase && dayBase > since  ) ) 
			) {
				visibleEvents.add(range);
				isReady = true;
			}
		}
		return isReady;
	}

	public void fillDays() {
		// Works on the calendar's current month before it is moved to day 1; updateVisibleRanges
		// puts the calendar back afterwards.
		updateVisibleRanges();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		baseDate[0] = calendar.get(Calendar.YEAR);
		baseDate[1] = calendar.get(Calendar.MONTH);
		// Day 1 at the time of day the calendar already holds; each later cell adds 86,400,000 ms.
		long baseVal = calendar.getTimeInMillis();
		int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDay;
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		firstDay = calendar.get(Calendar.DAY_OF_WEEK);
		if (firstDay == Calendar.SUNDAY) {
			// With firstDayIndex 1 (Monday first), a month starting on Sunday needs 6 leading
			// blanks; with 0 it needs none.
			dayNumbers = new int[lastDay + (6 * firstDayIndex)];
		} else {
			// There are firstDay - 1 - firstDayIndex blanks. A 31-day month starting on Wednesday
			// (4) gives 31 + 4 - 2 = 33 cells with Monday first, and 34 with Sunday first.
			dayNumbers = new int[lastDay + firstDay - (firstDayIndex + 1)];
		}
		dayMillis = new long[dayNumbers.length];

		int day = 1;
		// Leading empty cells before the first day of the month
		int i;
		if (firstDay > 1) {
			// This loop zeroes one cell past the blanks, and the fill below starts at i - 1 and
			// overwrites it with day 1. For Wednesday with Monday first, i ends at 3 and day 1
			// lands at index 2.
			for (i = 0; i < firstDay - firstDayIndex; i++) {
				dayMillis[i] = 0;
				dayNumbers[i] = 0;
			}
		} else {
			for (int k = 0; k < 6 * firstDayIndex; k++) {
				dayMillis[k] = 0;
				dayNumbers[k] = 0;
			}
			// Makes the fill below start at index 6 * firstDayIndex, right after the blanks.
			i = 6 * firstDayIndex + 1;
		}
		for (int pos = i - 1; pos < dayNumbers.length; pos++) {
			dayMillis[pos] = baseVal;
			dayNumbers[pos] = day;
			day++;
			baseVal += DateUtils.DAY_IN_MILLIS;
		}
	}

	public void updateVisibleRanges() {
		// Saved so the calendar can be put back at the end after being moved to the month's
		// bounds.
		long curBase = calendar.getTimeInMillis();
		
		int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
		
		long monthBase = calendar.getTimeInMillis();
		
		// The month ends on its last day at 23:59:59.999.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), lastDay, 23, 59, 59);
		calendar.set(Calendar.MILLISECOND, 999);
				
		long monthBaseLast = calendar.getTimeInMillis();
		
		visibleRanges.clear();
		visibleMarkers.clear();
		
		int[] marginsRanges = { 0, 0 };
		int[] marginsMarkers = { 0, 0 };
		if ( ranges.size() > 0 ) {
			for ( int i = 0; i < ranges.size(); i++ ) {
				DateSpan r = ranges.get(i);
				// Assumes ranges are ordered in time. If no range contains the month start, the
				// start index stays 0.
				if ( monthBase >= r.getStart() && monthBase <= r.getEnd() ) {
					marginsRanges[0] = i;
					break;
				}
			}
			for ( int i = marginsRanges[0]; i < ranges.size(); i++ ) {
				DateSpan r = ranges.get(i);
				if ( monthBaseLast >= r.getStart() && monthBaseLast <= r.getEnd() ) {
					marginsRanges[1] = i;
					break;
				}
			}
			// If no range contains the month end, the end index stays 0, and nothing is added
			// unless the start index is also 0.
			for ( int i = marginsRanges[0]; i <= marginsRanges[1]; i++ ) {
				visibleRanges.add(ranges.get(i));
			}
		}
		
		// Markers bound intervals between consecutive times, so at least two are needed; each
		// month bound's interval is identified by its earlier marker.
		if ( markers.size() > 1 ) {
			for ( int i = 0; i < markers.size() - 1; i++ ) {
				DatePhase m = markers.get(i);
				if ( monthBase >= m.getTime() && monthBase <= markers.get(i + 1).getTime() ) {
					marginsMarkers[0] = i;
					break;
				}
			}
			for ( int i = marginsMarkers[0]; i < markers.size() - 1; i++ ) {
				DatePhase m0 = markers.get(i);
				DatePhase m1 = markers.get(i + 1);
				if ( monthBaseLast >= m0.getTime() && monthBaseLast <= m1.getTime() ) {
					marginsMarkers[1] = i;
					break;
				}
			}
			// Adds the markers that open the intervals from the month start's interval through the
			// month end's.
			for ( int i = marginsMarkers[0]; i <= marginsMarkers[1]; i++ ) {
				visibleMarkers.add(markers.get(i));
			}
		}
		calendar.setTimeInMillis(curBase);
	}

	public ArrayList<DatePhase> getMarkers() {
		// Only the markers found by the last updateVisibleRanges.
		return visibleMarkers;
	}
	
	public void setNow(long now) {
		// Used by compact cells at the next getView; it does not refill the grid.
		this.now = now;
	}
	
	public long getNow() {
		return this.now;
	}

}
