/*
 * Shows one month as a grid, either of Moon phase cycles with eclipses or of day spans cut between
 * successive renderer events, and lets the user step between months with header buttons or a
 * horizontal drag. onCreate reads preferences and intent extras and builds the adapter around the
 * shared lists phaseTimes, eclipseEvents and dayRanges, which the loading methods clear and refill
 * in place. onSizeChanged lays out the header and grid and starts the first load. Each load runs
 * on loaderThread, moves the shared calendar, reports progress through onProgress, posts the
 * redraw with refreshDisplay and ends in inflateNativeAd, which clears loaderThread and loading so
 * the next load may start. Tapping a day gathers that day's values and opens a detail activity.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import ru.ps.astro.MoonInfo;
import ru.ps.calc.CalcResult;
import ru.ps.calc.NakEvent;
import ru.ps.calc.Renderer;

public class ACalendarView extends BaseLocation implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, Renderer.PhaseListener {
    /**
     * Static, so every instance shares them. params puts the snapshot image back at zero margins
     * after a drag, and movedParams carries the drag offset while moving.
     */
    public static final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    public static final RelativeLayout.LayoutParams movedParams = new RelativeLayout.LayoutParams( new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    /**
     * Rebuilt by findPhaseOnDate, extended in onItemClick, then handed to the phase detail
     * activity.
     */
    private ArrayList<DatePhase> phaseValues;
    /**
     * Rebuilt by findDayOnDate with the spans touching a tapped day, then passed to the day detail
     * activity.
     */
    private ArrayList<DateSpan> dayValues;
    private VGridView gridView;
    private VView siteButton;
    private VView previousButton;
    private VView nextButton;
    private VView listButton;
    private VView titleView;
    private ImageView dropRightImage;
    private ImageView dropLeftImage;
    private ProgressBar progressBar;
    private VRelativeLayout mainLayout;
    private VRelativeLayout leftLayout;
    private VRelativeLayout rightLayout;
    private VRelativeLayout secondLayout;
    private VRelativeLayout thirdLayout;
    private VRelativeLayout movedLayout;
    /**
     * Picture of mainLayout taken when a drag starts; recycled before each new capture and in
     * clampScale.
     */
    private Bitmap snapshot;
    private CalendarAdapter adapter;
    private ImageView imageView;

    /**
     * Sources handed to the adapter in onCreate; which of the two is filled depends on showPhases.
     */
    private ArrayList<DateSpan> dayList = new ArrayList<>();
    private ArrayList<DatePhase> phaseList = new ArrayList<>();

    /**
     * True when weeks start on Sunday; the locale default is overridden by the "firstsunday"
     * preference.
     */
    boolean firstSunday = false;

    /**
     * Chooses between the phase calendar and the day-span calendar; set from the "showphases"
     * extra in onCreate.
     */
    boolean showPhases = false;
    private boolean touchingLeft = false;
    /**
     * Set during a move once the drag passes swipeThreshold and cleared if it falls back below;
     * read on release to decide whether to change month, with swipeToNext giving the direction.
     */
    private boolean swipeTriggered = false;
    private boolean swipeToNext = false;

    /**
     * Edges and width of the image, read again on every move event.
     */
    private int imageLeft;
    private int imageRight;
    private int imageWidth;
    /**
     * Reused for both the down point and the latest move point.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;

    private ViewGroup.LayoutParams savedLayoutParams;
    private int[] downPosition = new int[2];
    private int[] movePosition = new int[2];
    /**
     * Down minus move, so a leftward drag gives a positive x offset.
     */
    private int[] dragOffset = new int[2];
    private int[] releasePosition = new int[2];

    /**
     * Pixels; a release closer than this to the down point in both axes counts as a tap.
     */
    private int clickSlop = 10;

    /**
     * Horizontal drag in pixels beyond which the release changes month.
     */
    private int swipeThreshold = 120;

    /**
     * Last percentage shown, kept so requestLocationUpdates can restore the bar.
     */
    private int progressValue = 0;
    /**
     * True while a load runs; onItemClick ignores taps meanwhile.
     */
    private boolean loading = false;
    /**
     * At most one loader runs: every starter returns at once when this is non-null, and
     * inflateNativeAd or onDestroy set it back to null.
     */
    private Thread loaderThread;
    /**
     * Makes onSizeChanged start the first load only once.
     */
    private boolean initialized = false;

    /**
     * Up to three cycles of phase times: index 0 the shown cycle, 1 the one before, 2 the one
     * after, as laid out by loadForLocation and kept by the rotations in recomputeLeft and
     * recomputeRight. The adapter holds this same list, so it is cleared and refilled rather than
     * replaced.
     */
    private ArrayList<ArrayList<Long>> phaseTimes = new ArrayList<>();
    /**
     * Eclipses near the shown cycle, shared with the adapter in the same way.
     */
    private ArrayList<NakEvent> eclipseEvents = new ArrayList<>();
    /**
     * Spans between consecutive events built by loadEvents, shared with the adapter.
     */
    private ArrayList<DateSpan> dayRanges = new ArrayList<>();
    /**
     * Step of the running load: 0 to 2 in loadForLocation, 3 and 4 in the rotations, 5 in
     * loadEvents; setProgressFraction scales only stages 0 to 2.
     */
    private int loadStage = 0;
    /**
     * From the "HEMISPHERE" extra; passed to the adapter and on to the phase detail screen.
     */
    private boolean northHemisphere = true;
    /**
     * From the "showjustseptenerplanets" preference; picks which renderer event list loadEvents
     * uses.
     */
    protected boolean showSeptenerPlanets = true;
    /**
     * From the "USEINDIA" preference; passed to every calcEvent call.
     */
    protected boolean useIndia = false;


    /**
     * autoStart and the content view are set before super.onCreate, and prefs and
     * getCurrentLocation are used only after it, so this order is kept when editing.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        autoStart = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.acalendar);
        super.onCreate(savedInstanceState);
        Log.d("CalTag", "VoidMoon Cal: onCreate()");

        // Calendar.SUNDAY is 1, so this takes the locale's first weekday as the default that the
        // stored preference then overrides.
        firstSunday = Calendar.getInstance().getFirstDayOfWeek() == 1;
        firstSunday = prefs.getBoolean("firstsunday", firstSunday);
        showSeptenerPlanets = prefs.getBoolean("showjustseptenerplanets", showSeptenerPlanets);
        useIndia = prefs.getBoolean("USEINDIA", useIndia);
        // calendarTime starts at the current location's time and is the month anchor the
        // navigation loaders move.
        calendarTime = getCurrentLocation().getTime();
        calendar.setTimeInMillis(calendarTime);

        mainLayout = (VRelativeLayout) findViewById(R.id.ccal);
        ((LinearLayout)findViewById(R.id.mLL)).setOnTouchListener(this);
        progressBar = (ProgressBar)findViewById(R.id.pbCont);
        dropLeftImage = (ImageView) findViewById(R.id.ImgDrop_left);
        dropRightImage = (ImageView) findViewById(R.id.ImgDrop_right);

        mainLayout.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // Extras are read only when present, so the field defaults hold otherwise.
        if (intent.hasExtra("showphases")) {
            showPhases = intent.getBooleanExtra("showphases", false);
        }
        if (intent.hasExtra("HEMISPHERE")) {
            northHemisphere  = intent.getBooleanExtra("HEMISPHERE", true);
        }
        imageView = (ImageView) findViewById(R.id.img);
        // Phase mode uses the application's lunar markers; day mode uses its day events, loading
        // them once when the list is missing or empty.
        if (showPhases) {
            phaseList = VoidMoonApplication.lunarEvents;
        } else {
            dayList = VoidMoonApplication.dayEvents;
            if (dayList == null || VoidMoonApplication.dayEvents.size() == 0) {
                VoidMoonApplication.loadDayEvents(this, showSeptenerPlanets);
                dayList = VoidMoonApplication.dayEvents;
            }
        }

        gridView = (VGridView) findViewById(R.id.gridview);
        titleView = (VView) findViewById(R.id.title_t);
        titleView.setTextColor(Color.WHITE);
        listButton = (VView) findViewById(R.id.btnlst);
        listButton.setTypeface(getFont());
        listButton.setTextColor(Color.WHITE);
        listButton.setOnClickListener(this);
        previousButton = (VView) findViewById(R.id.previous_t);
        previousButton.setTypeface(VoidMoonApplication.symbolTypeface);
        previousButton.setTextColor(Color.WHITE);
        previousButton.setOnClickListener(this);
        nextButton = (VView) findViewById(R.id.next_t);
        nextButton.setTypeface(VoidMoonApplication.symbolTypeface);
        nextButton.setTextColor(Color.WHITE);
        nextButton.setOnClickListener(this);
        siteButton = (VView) findViewById(R.id.btnsite);
        siteButton.setTypeface(getFont());
        siteButton.setTextColor(Color.WHITE);
        siteButton.setOnClickListener(this);

        leftLayout = new VRelativeLayout(this);
        rightLayout = new VRelativeLayout(this);
        secondLayout = new VRelativeLayout(this);
        thirdLayout = new VRelativeLayout(this);
        // Each is added at index 0, so the four pulse layouts sit beneath the views already in
        // mainLayout; their bounds are set in onSizeChanged.
        mainLayout.addView(leftLayout, 0);
        mainLayout.addView(rightLayout, 0);
        mainLayout.addView(secondLayout, 0);
        mainLayout.addView(thirdLayout, 0);

        movedLayout = (VRelativeLayout) findViewById(R.id.movedlayout);
        gridView.setOnItemClickListener(this);
        gridView.setOnTouchListener(this);
        // The tag lets onTouch treat touches on the grid like those on the root layout.
        gridView.setTag(R.id.gridview);
        // The adapter receives the live lists phaseTimes, eclipseEvents and dayRanges, so loads
        // that refill them show on the next fillDays without passing the lists again.
        adapter = new CalendarAdapter(
                this,
                calendar,
                firstSunday,
                this,
                this,
                phaseTimes,
                eclipseEvents,
                dayRanges,
                calendarTime,
                scaleFactor,
                northHemisphere
        );
        adapter.setCompact(showPhases);
        adapter.setRanges(dayList);
        adapter.setMarkers(phaseList);
    }

    /**
     * In day mode only, reloads dayRanges for the month the shared calendar is in, padded by three
     * days on each side. The start is midnight of day 1 and the end is midnight at the start of
     * the last day, so the padding also covers that last day. calendarTime is taken from the
     * calendar first and the calendar is restored to it afterwards. 3*24*3600*1000 is 259,200,000
     * ms, which still fits in int arithmetic.
     */
    private void pauseAdContainer() {
        if (!showPhases) {
            calendarTime = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startTimeMillis = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long endTimeMillis = calendar.getTimeInMillis();
            calendar.setTimeInMillis(calendarTime);
            loadEvents(startTimeMillis-3*24*3600*1000, endTimeMillis+3*24*3600*1000);
        }
    }

    /**
     * Turns the renderer's event list into spans: event i and its successor give one DateSpan
     * tagged with event i's code, any code above 11 becoming 12. Example: events at t0, t1, t2
     * with codes 3 and 14 yield (t0, t1, 3) and (t1, t2, 12); fewer than two events yield no span.
     * Stage 5 leaves progress fractions unscaled.
     */
    private void loadEvents(long startTimeMillis, long endTimeMillis) {
        dayRanges.clear();
        loadStage = 5;
        ArrayList<ArrayList<NakEvent>> ne = getRenderer().allEvents(startTimeMillis, endTimeMillis, true, this);
        // An interrupt from onDestroy stops here, leaving dayRanges empty.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (ne != null) {
            // Index 1 holds the list used when showSeptenerPlanets is set, index 0 the other.
            ArrayList<NakEvent> events = showSeptenerPlanets ? ne.get(1) : ne.get(0);
            if(events.size()>0){
                int i=0;
                while(i<events.size()-1){
                    int tag = events.get(i).code;
                    if(tag>11) {
                        tag = 12;
                    }
                    dayRanges.add(new DateSpan(events.get(i).time, events.get(i+1).time, tag));
                    i++;
                }
            }
        }
    }

    /**
     * Builds the three phase cycles around the location's time. The cycle containing that time
     * goes to index 0. One hour before its first time lies in the cycle before, so calcEvent there
     * gives index 1, and one hour after its last time gives the following cycle at index 2. Stages
     * 0, 1 and 2 let the progress bar advance by thirds across the three calculations.
     */
    private void loadForLocation(Location loc) {
        phaseTimes.clear();
        loadStage = 0;
        eclipseEvents.clear();
        // 64L keeps the product in long arithmetic; 64*24*3600*1000 is 5,529,600,000 ms, which
        // would overflow int.
        ArrayList<NakEvent> eclipses = getRenderer().eclipsesBetween(loc.getTime()-64L*24*3600*1000, loc.getTime()+64L*24*3600*1000);
        for (int i=0; i<eclipses.size(); i++) {
            eclipseEvents.add(eclipses.get(i));
        }

        CalcResult m = getRenderer().calcEvent(useIndia, loc.getTime(), loc.getLatitude(), loc.getLongitude(), 0, this);
        // Each interrupt check returns early, keeping only the cycles built so far.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        ArrayList<Long> a = new ArrayList<>();
        if (m != null) {
            for (int i = 0; i < m.times.size(); i++) {
                a.add(m.times.get(i));
            }
            phaseTimes.add(a);
        }
        long startmonth = m.times.get(0) - 3600*1000;
        long endmonth = m.times.get(m.times.size() - 1) + 3600*1000;

        loadStage = 1;
        m = getRenderer().calcEvent(useIndia, startmonth, loc.getLatitude(), loc.getLongitude(), 0, this);
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (m != null) {
            a = new ArrayList<>();
            for (int i = 0; i < m.times.size(); i++) {
                a.add(m.times.get(i));
            }
            phaseTimes.add(a);
        }
        loadStage = 2;
        m = getRenderer().calcEvent(useIndia, endmonth, loc.getLatitude(), loc.getLongitude(), 0, this);
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (m != null) {
            a = new ArrayList<>();
            if (m != null) {
                for (int i = 0; i < m.times.size(); i++) {
                    a.add(m.times.get(i));
                }
                phaseTimes.add(a);
            }
        }
    }

    /**
     * After a step back a month, shifts the cycle window back by one when the previous cycle
     * (index 1) starts inside the new month [startTimeMillis, endTimeMillis]; otherwise nothing
     * changes. The two swaps turn [current, previous, next] into [current, next, previous] and
     * then [previous, next, current], so the old previous becomes current and the old current
     * becomes next. Index 1 is then recomputed from one hour before the new current cycle's first
     * time. Stage 3 passes progress fractions through unscaled.
     */
    private void recomputeLeft(Location loc, long startTimeMillis, long endTimeMillis) {
        if (showPhases && phaseTimes.size() > 0) {
            ArrayList<Long> phaseval = phaseTimes.get(1);
            long startphase = phaseval.get(0);
            if (startphase >= startTimeMillis && startphase <= endTimeMillis) {
                Collections.swap(phaseTimes, 1, 2);
                Collections.swap(phaseTimes, 0, 2);
                long startmonth = phaseTimes.get(0).get(0);
                startmonth -= 3600 * 1000;

                loadStage = 3;
                CalcResult mab = getRenderer().calcEvent(useIndia, startmonth, loc.getLatitude(), loc.getLongitude(), 0, this);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (mab != null) {
                    ArrayList<Long> a = new ArrayList<>();
                    for (int iA = 0; iA < mab.times.size(); iA++) {
                        a.add(mab.times.get(iA));
                    }
                    phaseTimes.set(1, a);
                }

                eclipseEvents.clear();
                // Eclipses are reloaded for 64 days before and 128 days after the new start.
                // The wider forward span reaches over both the current and the next cycle.
                ArrayList<NakEvent> eclipses = getRenderer().eclipsesBetween(startmonth - 64L * 24 * 3600 * 1000, startmonth + 128L * 24 * 3600 * 1000);
                for (int i = 0; i < eclipses.size(); i++) {
                    eclipseEvents.add(eclipses.get(i));
                }
            }
        }
    }

    /**
     * Mirror of recomputeLeft for a step forward, taken when the next cycle's last time lies
     * inside the new month. The swaps turn [current, previous, next] into [current, next,
     * previous] and then [next, current, previous], so the old next becomes current and the old
     * current becomes previous; index 2 is then recomputed from one hour after the new current
     * cycle's last time.
     */
    private void recomputeRight(Location loc, long startTimeMillis, long endTimeMillis) {
        if (showPhases && phaseTimes.size() > 0) {
            long endphase = phaseTimes.get(2).get(phaseTimes.get(2).size() - 1);
            if (endphase >= startTimeMillis && endphase <= endTimeMillis) {
                Collections.swap(phaseTimes, 1, 2);
                Collections.swap(phaseTimes, 0, 1);
                long endmonth = phaseTimes.get(0).get(phaseTimes.get(0).size() - 1);
                endmonth += 3600 * 1000;

                loadStage = 4;
                CalcResult mab = getRenderer().calcEvent(useIndia, endmonth, loc.getLatitude(), loc.getLongitude(), 0, this);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (mab != null) {
                    ArrayList<Long> a = new ArrayList<>();
                    for (int iA = 0; iA < mab.times.size(); iA++) {
                        a.add(mab.times.get(iA));
                    }
                    phaseTimes.set(2, a);
                }
                eclipseEvents.clear();
                // The wider backward span of 128 days reaches over the new current cycle and the
                // one before it.
                ArrayList<NakEvent> eclipses = getRenderer().eclipsesBetween(endmonth - 128L*24*3600*1000, endmonth+64L*24*3600*1000);
                for (int i = 0; i < eclipses.size(); i++) {
                    eclipseEvents.add(eclipses.get(i));
                }
            }
        }
    }


    /**
     * Returns the first adapter marker whose local date, read through the shared calendar, equals
     * year, month (zero-based, as Calendar.MONTH) and day, leaving phaseValues as a fresh list
     * holding just that marker; with no match the list stays empty and null is returned. The
     * shared calendar is left at the last marker examined, so a caller needing a date must read it
     * beforehand.
     */
    public DatePhase findPhaseOnDate(int year, int month, int day) {
        DatePhase dateToReturn;
        phaseValues = new ArrayList<>();
        ArrayList<DatePhase> source = adapter.getMarkers();
        for (int i = 0; i < source.size(); i++) {
            DatePhase span;
            span = source.get(i);
            calendar.setTimeInMillis(span.getTime());
            if (year == calendar.get(Calendar.YEAR)
                    && month == calendar.get(Calendar.MONTH)
                    && day == calendar.get(Calendar.DAY_OF_MONTH)) {
                dateToReturn = span;
                phaseValues.add(dateToReturn);
                return dateToReturn;
            }
        }
        return null;
    }

    /**
     * Rebuilds dayValues from the adapter's spans for the given date, moving the shared calendar
     * while doing so. For each span the date fields of its start and end are read first, then
     * compared with the given date.
     */
    public DateSpan findDayOnDate(int year, int month, int day) {
        dayValues = new ArrayList<>();
        ArrayList<DateSpan> source = adapter.getEvents();
        for (int i = 0; i < source.size(); i++) {
            DateSpan span = source.get(i);
            long spanStart = span.getStart();
            calendar.setTimeInMillis(spanStart);
            int doyA = calendar.get(Calendar.DAY_OF_YEAR);
            int aYear = calendar.get(Calendar.YEAR);
            int aMonth = calendar.get(Calendar.MONTH);
            int aDay = calendar.get(Calendar.DAY_OF_MONTH);

            long spanEnd = span.getEnd();
            calendar.setTimeInMillis(spanEnd);
            int doyB = calendar.get(Calendar.DAY_OF_YEAR);
            int bYear = calendar.get(Calendar.YEAR);
            int bMonth = calendar.get(Calendar.MONTH);
            int bDay = calendar.get(Calendar.DAY_OF_MONTH);

            // set(year, month, day) changes only the date fields, so cmill is the given date at
            // the time of day of spanEnd, the calendar's last setting.
            calendar.set(year, month, day);
            long cmill = calendar.getTimeInMillis();
            int doyC = calendar.get(Calendar.DAY_OF_YEAR);

            // A span that starts and ends after cmill and does not start on the given day-of-year
            // ends the scan: it is returned, and dayValues keeps what was collected before it.
            if (spanEnd > cmill && spanStart > cmill && doyC != doyA ) {
                return span;
            }

            // collect every span that starts, ends or passes through the given day
            if (    year == aYear   && month == aMonth  && day == aDay  ||
                    year == bYear   && month == bMonth  && day == bDay  ||
                    doyB != doyC && doyC != doyA && spanEnd > cmill && cmill > spanStart ) {
                dayValues.add(span);
            }
        }
        return null;
    }

    /**
     * Posts the redraw to the UI thread, which lets the loader threads call it directly.
     */
    public void refreshDisplay(final long tm) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setFirstDayMonday(firstSunday);
                adapter.setCompact(showPhases);
                calendar.setTimeInMillis(tm);
                adapter.setNow(tm);
                adapter.fillDays();
                adapter.notifyDataSetChanged();
                // Reset after fillDays so the title is formatted from tm's month.
                calendar.setTimeInMillis(tm);
                titleView.setText(isoMonthFormat.format(calendar.getTime()));
            }
        });
    }

    /**
     * Captures mainLayout as a bitmap through its drawing cache and shows it in imageView, so a
     * drag moves this still picture while onTouch hides the live layout and grid. The previous
     * snapshot is recycled before the new capture.
     */
    private void resumeAdContainer() {
        mainLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
        mainLayout.setDrawingCacheEnabled(true);
        mainLayout.buildDrawingCache(true);
        if (snapshot != null) {
            snapshot.recycle();
        }
        snapshot = null;
        snapshot = Bitmap.createBitmap(mainLayout.getDrawingCache());
        mainLayout.setDrawingCacheEnabled(false);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(snapshot);
    }

    /**
     * Ignored while a load runs. A cell's time comes from TAG_6 and its day number from TAG_7, and
     * a day of 0 is ignored. The cell time is moved to noon, x, which is the time handed to the
     * detail screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(loading) {
            return;
        }
        View dView = view.findViewById(R.id.date_t);
        if(dView instanceof VView && dView.getTag(R.id.TAG_6) != null && dView.getTag(R.id.TAG_7) != null) {
            int day = (Integer)dView.getTag(R.id.TAG_7);
            if (day == 0) {
                return;
            }
            long dT = (Long)dView.getTag(R.id.TAG_6);
            calendar.setTimeInMillis(dT);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long x = calendar.getTimeInMillis();

            Intent intent;
            if(showPhases) {
                findPhaseOnDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                day
                );
                MoonInfo moonInfo = new MoonInfo(x);
                // phaseIndex is the position of the first phase time after dT in whichever cycle
                // contains dT. Example: with the cycle [t0, t1, t2, t3] and t1 <= dT < t2 it is 2.
                // It stays 0 when phaseTimes is empty or dT falls outside the window from the
                // previous cycle's start to the next cycle's last time.
                int phaseIndex = 0;
                if (phaseTimes.size() > 0) {
                    if (dT >= phaseTimes.get(1).get(0) && dT < phaseTimes.get(2).get(phaseTimes.get(2).size()-1)) {
                        if (dT >= phaseTimes.get(0).get(0) && dT < phaseTimes.get(0).get(phaseTimes.get(0).size()-1)) {
                            ArrayList<Long> phaseval = phaseTimes.get(0);
                            for (int i=0; i<phaseval.size(); i++) {
                                if (dT < phaseval.get(i)) {
                                    phaseIndex = i;
                                    break;
                                }
                            }
                        } else
                            if (dT >= phaseTimes.get(1).get(0) && dT < phaseTimes.get(1).get(phaseTimes.get(1).size()-1)) {
                            ArrayList<Long> phaseval = phaseTimes.get(1);
                            for (int i=0; i<phaseval.size(); i++) {
                                if (dT < phaseval.get(i)) {
                                    phaseIndex = i;
                                    break;
                                }
                            }
                        } else
                        if (dT >= phaseTimes.get(2).get(0) && dT < phaseTimes.get(2).get(phaseTimes.get(2).size()-1)) {
                            ArrayList<Long> phaseval = phaseTimes.get(2);
                            for (int i=0; i<phaseval.size(); i++) {
                                if (dT < phaseval.get(i)) {
                                    phaseIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Appended after any marker found by findPhaseOnDate, so phaseValues carries that
                // marker first and this computed entry, built from the Moon's phase at noon, last.
                phaseValues.add(
                        new DatePhase(
                            x,
                            (int)(moonInfo.phaseValue*1e6)+10,
                            0,
                            phaseIndex
                        )
                );
                intent = new Intent(this, AShowDatePhases.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putParcelableArrayListExtra("showphasesstatecontent", phaseValues);
                // x, the tapped day's noon: findPhaseOnDate has moved the shared calendar.
                intent.putExtra("currentshowdate", x);
                intent.putExtra("showphasesstate", showPhases);
                intent.putExtra("HEMISPHERE", northHemisphere);
            } else {
                // Fills dayValues with the spans touching the tapped day, which the intent then
                // carries.
                findDayOnDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                day
                );
                intent = new Intent(this, AShowDate.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putParcelableArrayListExtra("valuesforprint", dayValues);
                intent.putExtra("showphasesstate", showPhases);
            }
            startActivity(intent);
        }
    }

    /**
     * The two arrow buttons start month loads, the site button opens openScreen and the list
     * button closes the activity.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.previous_t) {
            attachPreDrawListener();
        } else if (id == R.id.next_t) {
            releaseBackground();
        } else if (id == R.id.btnsite) {
            openScreen();
        } else if (id == R.id.btnlst) {
            finish();
        } else if (view.getTag() != null) {
            switch ((Integer) view.getTag()) {
                case (R.layout.ical):
                case (R.layout.icalfull):
                    AdapterView<?> parentView = null;
                    onItemClick(parentView, view, 0, 0);
                    break;
            }
        }
    }

    /**
     * Loads the next month on a new thread unless a load is already running, in which case the
     * call does nothing, so taps during a load are dropped. loading is set before
     * requestLocationUpdates so the progress bar shows.
     */
    private void releaseBackground() {
        if (loaderThread == null) {
            loading = true;
            requestLocationUpdates();
            loaderThread = new Thread(new Runnable() {
                public void run() {
                    calendar.setTimeInMillis(calendarTime);
                    // The last month wraps to the first month of the next year; both steps land on day 1.
                    if (calendar.get(Calendar.MONTH) == calendar.getActualMaximum(Calendar.MONTH) ) {
                        calendar.set(calendar.get(Calendar.YEAR)+1, calendar.getActualMinimum(Calendar.MONTH), 1);
                    } else {
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, 1);
                    }
                    // calendarTime moves to day 1 of the new month while keeping its time of day;
                    // the later field changes only build the month's bounds.
                    calendarTime = calendar.getTimeInMillis();
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    long startTimeMillis = calendar.getTimeInMillis();
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    long endTimeMillis = calendar.getTimeInMillis();
                    // pauseAdContainer reads the shared calendar as the month anchor, so it is
                    // restored to calendarTime first.
                    calendar.setTimeInMillis(calendarTime);
                    pauseAdContainer();
                    // The bounds just computed decide whether the phase cycles rotate.
                    recomputeRight(getCurrentLocation(), startTimeMillis, endTimeMillis);
                    refreshDisplay(calendarTime);
                    inflateNativeAd();
                }
            });
            loaderThread.start();
        }
    }

    /**
     * Ends every load: clears loaderThread and loading so navigation and taps work again, and
     * hides the progress bar on the UI thread.
     */
    protected void inflateNativeAd() {
        loaderThread = null;
        loading = false;
        runOnUiThread(
            new Runnable(){
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            }
        );
    }

        /**
         * Mirror of releaseBackground that steps to day 1 of the previous month and rotates the
         * cycles with recomputeLeft.
         */
        private void attachPreDrawListener() {
        if (loaderThread == null) {
            loading = true;
            requestLocationUpdates();
            loaderThread = new Thread(new Runnable() {
                public void run() {
                    calendar.setTimeInMillis(calendarTime);
                    // The first month wraps to the last month of the previous year; both steps land on day 1.
                    if (calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {
                        calendar.set(calendar.get(Calendar.YEAR)-1, calendar.getActualMaximum(Calendar.MONTH), 1);
                    } else {
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)-1, 1);
                    }
                    calendarTime = calendar.getTimeInMillis();
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    long startTimeMillis = calendar.getTimeInMillis();
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    long endTimeMillis = calendar.getTimeInMillis();
                    calendar.setTimeInMillis(calendarTime);
                    pauseAdContainer();
                    recomputeLeft(getCurrentLocation(), startTimeMillis, endTimeMillis);
                    refreshDisplay(calendarTime);
                    inflateNativeAd();
                }
            });
            loaderThread.start();
        }
    }

    /**
     * Touches on the root layout, the header or a tagged view such as the grid drive the month
     * swipe and are consumed. The list button gets false so its click listener still fires, and
     * any other view's touches are consumed with no action.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = 0;
        int result = 0;
        if (view.getId() == R.id.mLL || view.getId() == R.id.header || view.getTag() != null && !(
                (Integer) view.getTag() == R.layout.ical
                        && (Integer) view.getTag() == R.layout.icalfull
                        && (Integer) view.getTag() == R.id.gridview
        )) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The image's current layout params are kept so a release without a swipe can
                    // put them back.
                    savedLayoutParams = imageView.getLayoutParams();
                    // On down a snapshot takes the place of the live calendar, which stays hidden
                    // until release.
                    resumeAdContainer();

                    mainLayout.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();
                    downPosition[0] = touchDownX;
                    downPosition[1] = touchDownY;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    releasePosition[0] = (int) event.getX();
                    releasePosition[1] = (int) event.getY();
                    // Drops the drag image and its bitmap before any month load starts.
                    clampScale();
                    if (swipeTriggered) {
                        swipeTriggered = false;
                        if (swipeToNext) {
                            releaseBackground();
                        } else {
                            attachPreDrawListener();
                        }
                    } else {
                        imageView.setLayoutParams(savedLayoutParams);
                    }
                    // After either path the image returns to zero margins and full opacity and the
                    // live views show again.
                    params.setMargins(0, 0, 0, 0);
                    imageView.setLayoutParams(params);
                    VoidMoonApplication.setImageOpacity(imageView, 255);
                    mainLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.VISIBLE);
                    // A tagged view moved by less than clickSlop in both axes counts as a tap and
                    // goes through onClick.
                    if (view.getTag() != null && (!((Integer) view.getTag() == R.layout.ical)
                            || !((Integer) view.getTag() == R.layout.icalfull))
                            && Math.abs(releasePosition[0] - downPosition[0]) < clickSlop
                            && Math.abs(releasePosition[1] - downPosition[1]) < clickSlop) {
                        view.performClick();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();
                    movePosition[0] = touchDownX;
                    movePosition[1] = touchDownY;
                    dragOffset[0] = downPosition[0] - movePosition[0];
                    dragOffset[1] = downPosition[1] - movePosition[1];
                    imageLeft = imageView.getLeft();
                    imageRight = imageView.getRight();
                    imageWidth = imageRight - imageLeft;
                    // x is the horizontal drag, positive to the right, capped at the screen width;
                    // it becomes the image's left margin.
                    x = movePosition[0] - downPosition[0];
                    result = movePosition[1] - downPosition[1];
                    if (x > getScreenWidth()) {
                        x = getScreenWidth();
                    }
                    if (result > getScreenHeight()) {
                        result = getScreenHeight();
                    }
                    int right = 0;
                    // When the shifted image would run past the right screen edge, the right
                    // margin becomes x plus the image width.
                    if (x + imageWidth > getScreenWidth()) {
                        right = x + imageWidth + 0;
                    }

                    movedParams.setMargins(
                            x,
                            0,
                            right,
                            0
                    );

                    // Example: down at 500 and move at 350 give dragOffset 150, above 120, so this
                    // is a leftward swipe toward the next month and the left drop image is
                    // highlighted; coming back within 120 pixels dims both images and clears the
                    // trigger.
                    if (Math.abs(dragOffset[0]) > swipeThreshold) {
                        if (movePosition[0] < downPosition[0]) {
                            dropLeftImage.setBackgroundColor(0x806A6A6A);
                            swipeToNext = true;
                        } else {
                            dropRightImage.setBackgroundColor(0x806A6A6A);
                            swipeToNext = false;
                        }
                        imageView.bringToFront();
                        swipeTriggered = true;
                    } else {
                        dropLeftImage.setBackgroundColor(0x106A6A6A);
                        dropRightImage.setBackgroundColor(0x106A6A6A);
                        imageView.bringToFront();
                        swipeTriggered = false;
                    }

                    imageView.setLayoutParams(movedParams);
                    // Opacity falls with horizontal distance: at half the screen width it is
                    // 255*sqrt(0.5), about 180, and at the full width it is 0.
                    double rootetc = Math.sqrt((1.0f-(float)Math.abs(x)/(float)getScreenWidth()));
                    int opacity = (int) (255 * rootetc);
                    VoidMoonApplication.setImageOpacity(imageView, opacity);
                    break;
            }
            return true;
        } else if(view.getId() == R.id.btnlst) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchingLeft = true;
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();
                    savedLayoutParams = view.getLayoutParams();
                    boolean d = touchingLeft;
                    return false;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touchingLeft = false;
                    return false;
                default: return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Hides the drag image and frees its snapshot.
     */
    private void clampScale() {
        imageView.setVisibility(View.GONE);
        if (snapshot != null) {
            snapshot.recycle();
        }
        snapshot = null;
        imageView.setImageBitmap(null);
    }

    /**
     * On size changed
     */
    @Override
    protected void onSizeChanged(int w, int h) {
        // Lays out the screen from the final view size. The header is h times goldenRatioInverse
        // to the fifth power high and the grid fills the rest. The header is split into five slots
        // of pieSize = w/5, centered at 0.5 to 4.5 slot widths for close, title, previous, next
        // and site. Example: w = 1000 gives slots 200 px wide, close centered at 100 and site at
        // 900. The adapter is attached to the grid here.
        super.onSizeChanged(w, h);

        float height = (float) (h * Math.pow(VoidMoonApplication.goldenRatioInverse, 5));
        float width = w;
        float height1 = h-height;
        float pieSize = 0.2f*w;
        float headerTop = height/2f;

        mainLayout.setBounds(0, 0, w, h);
        mainLayout.applyPosition();
        gridView.setSizeAndOffset(0, height, width, height1);
        gridView.refreshLayout();
        movedLayout.setBounds(0, 0, width, height1);
        gridView.setAdapter(adapter);
        adapter.updateVisibleRanges();
        adapter.notifyDataSetChanged();
        VView.TextSegment[] segs = new VView.TextSegment[4];
        segs[0] = new VView.TextSegment(localize("Close", 180), pieSize, height, true, getFont());
        segs[1] = new VView.TextSegment(localize("SiteHelp", 179), pieSize, height, true, getFont());
        segs[2] = new VView.TextSegment(VoidMoonApplication.codePointToString(181), pieSize, height, true, getFont());
        segs[3] = new VView.TextSegment(VoidMoonApplication.codePointToString(182), pieSize, height, true, getFont());
        // One common text size is fitted from all four labels, so the buttons render alike.
        float llt_new = new VView(this).fitTextSegments(useBatch, scaleFactor, segs);
        titleView.setState(1.5f*pieSize, headerTop, pieSize, height, scaleFactor);
        titleView.setTextOpt(true, isoMonthFormat.format(adapter.getNow()));
        VView.TextSegment teg = segs[0];
        listButton.setState(0.5f*pieSize, headerTop, teg.w, teg.h, scaleFactor);
        listButton.setTextWithSize(useBatch, llt_new, true, teg.t);
        teg = segs[1];
        siteButton.setState(4.5f*pieSize, headerTop, teg.w, teg.h, scaleFactor);
        siteButton.setTextWithSize(useBatch, llt_new, true, teg.t);
        teg = segs[2];
        previousButton.setState(2.5f*pieSize, headerTop, teg.w, teg.h, scaleFactor);
        previousButton.setTextWithSize(useBatch, llt_new, true, teg.t);
        teg = segs[3];
        nextButton.setState(3.5f*pieSize, headerTop, teg.w, teg.h, scaleFactor);
        nextButton.setTextWithSize(useBatch, llt_new, true, teg.t);

        // Pulse layouts lie behind slots 0, 2, 3 and 4; the title slot has none.
        leftLayout.setBounds(0, 0, pieSize, height);
        secondLayout.setBounds(2f*pieSize, 0, pieSize, height);
        thirdLayout.setBounds(3f*pieSize, 0, pieSize, height);
        rightLayout.setBounds(4f*pieSize, 0, pieSize, height);
        leftLayout.applyPosition();
        rightLayout.applyPosition();
        secondLayout.applyPosition();
        thirdLayout.applyPosition();
        // The first load starts only once; later size changes only relayout.
        if (!initialized) {
            isAdsEnabled();
        }
        requestLocationUpdates();
        initialized = true;
    }

    /**
     * Initial load on a thread: phase cycles around the current location in phase mode, otherwise
     * day spans for the calendar's month, then a redraw and inflateNativeAd.
     */
    private void isAdsEnabled() {
        if (loaderThread == null) {
            loaderThread = new Thread(new Runnable() {
                public void run() {
                    Location location = getCurrentLocation();
                    if (showPhases) {
                        loadForLocation(location);
                    } else {
                        pauseAdContainer();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDisplay(calendarTime);
                        }
                    });
                    inflateNativeAd();
                }
            });
            loading = true;
            loaderThread.start();
        }
    }

    /**
     * Pulses the four header layouts together; stopAlphaAnim below stops the same four.
     */
    @Override
    protected void startAlphaAnim() {
        leftLayout.startPulse();
        rightLayout.startPulse();
        secondLayout.startPulse();
        thirdLayout.startPulse();
    }

    @Override
    protected void stopAlphaAnim() {
        leftLayout.stopPulse();
        rightLayout.stopPulse();
        secondLayout.stopPulse();
        thirdLayout.stopPulse();
    }

    /**
     * Empty: loads read getCurrentLocation when they run, so a new position takes effect at the
     * next load.
     */
    @Override
    protected void onPositionReady(final Location location) {
    }

    /**
     * The interrupt makes a running loader return at its next isInterrupted check after a renderer
     * call; loaderThread and loading are cleared here as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
            loading = false;
        }
    }

    /**
     * Renderer callback, reached during the calcEvent and allEvents calls the loader threads make;
     * passes the share of now between start and end.
     */
    @Override
    public void onProgress(long start, long now, long end) {
        setProgressFraction((double) (now - start) / (end - start));
    }

    /**
     * Only touches the progress bar: shown while loading, at the last recorded value.
     */
    private void requestLocationUpdates() {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progressValue);
    }

    /**
     * Example: stage 1 with frac 0.5 gives (1 + 0.5) / 3 = 0.5, shown as 50, and stage 2 with 0.5
     * gives about 0.833, shown as 83; stages 3 to 5 pass the raw fraction.
     */
    private void setProgressFraction(double frac) {
        Log.d("ACalendarView", "frac " + frac);
        // the phase loading runs in three stages, each covering a third of the bar
        if (loadStage == 0) {
            frac /= 3.0;
        } else
        if (loadStage == 1) {
            frac = (1.0 + frac)/3.0;
        } else
        if (loadStage == 2) {
            frac = (2.0 + frac)/3.0;
        }
        final double value = frac;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("ACalendarView", "FRAC " + value);
                // The cast truncates, so 83.3 becomes 83.
                progressValue = ((int) (100.0 * value));
                progressBar.setProgress(progressValue);
            }
        });
    }
}
