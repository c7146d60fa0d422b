/*
 * An activity that lists the Moon's sign and void-of-course time spans as rows with a sign symbol
 * and a start–end range, under a header of five buttons. onCreate fills the shared label arrays,
 * binds the buttons and takes the app-wide cached day events, loading them only if the cache is
 * empty. releaseBackground then builds the rows and the list adapter, either from those cached
 * spans or, when the location time is outside AstroTables.tableRange or there are no spans, from
 * the renderer. The close button flips a static flag and rebuilds the list, and onSizeChanged lays
 * out the header whenever the view size changes.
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
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.ps.calc.NakEvent;

public class AMoonInZodiacList extends BaseLocation implements View.OnClickListener {

    /**
     * Fast-scroll labels: slot 0 is the localized "Now" and slots 1–14 are the years 2016–2029,
     * index for index with ZodiacAdapter.sectionStarts.
     */
    private static String[] sectionLabels = new String[15];
    private ArrayList<Item> items;
    private _ScrollVIndexableListView listView;
    private VRelativeLayout backLayout;
    private VView backButton;
    private VRelativeLayout helpLayout;
    private VRelativeLayout calLayout;
    private VRelativeLayout headerLayout;
    private VView helpButton;
    private VView calButton;
    private VView closeButton;
    private VRelativeLayout siteLayout;
    private VView siteButton;
    private VRelativeLayout closeLayout;
    private boolean vocNow = false;
    /**
     * Indices into planets of the current span and of each later span ending within three weeks,
     * filled in time order by releaseBackground.
     */
    private ArrayList<Integer> sectionPositions = new ArrayList<>();
    private ArrayList<DateSpan> planets = new ArrayList<>();
    /**
     * Static, so the expanded/collapsed choice made with the close button carries over to later
     * instances of this activity in the same process.
     */
    private static boolean planetsHidden;
    /**
     * Sign type of the span in progress or next to come; it keeps its starting value of 12 when no
     * such span is found, and it is sent to the description screen.
     */
    private int currentSign = 12;
    private boolean showPhases = false;
    private boolean useFallback = false;
    protected boolean showJustSeptenerPlanets = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        autoStart = false;

        inflateNativeAd();
        pauseAdContainer();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.amiz);
        super.onCreate(savedInstanceState);

        // The stored preference wins, and the field's initial value is only the default, so the
        // value used when loading day events below is the user's choice.
        showJustSeptenerPlanets = prefs.getBoolean("showjustseptenerplanets", showJustSeptenerPlanets);

        headerLayout = ((VRelativeLayout)findViewById(R.id.llheader));

        backLayout = new VRelativeLayout(this);
        backButton = (VView) findViewById(R.id.btnbck);
        backButton.setTextColor(-1);
        backButton.setTypeface(getFont());

        helpLayout = new VRelativeLayout(this);
        helpButton = (VView) findViewById(R.id.btnhlp);
        helpButton.setTextColor(-1);
        helpButton.setTypeface(getFont());

        siteLayout = new VRelativeLayout(this);
        siteButton = (VView) findViewById(R.id.btnsite);
        siteButton.setTextColor(-1);
        siteButton.setTypeface(getFont());

        calLayout = new VRelativeLayout(this);
        calButton = (VView) findViewById(R.id.btncal);
        calButton.setTextColor(-1);
        calButton.setTypeface(getFont());

        closeLayout = new VRelativeLayout(this);
        closeButton = (VView) findViewById(R.id.btnclose);
        closeButton.setTextColor(-1);
        closeButton.setTypeface(getFont());

        // Each layout goes in at index 0, so closeLayout ends up first among the header's children
        // and backLayout last.
        headerLayout.addView(backLayout, 0);
        headerLayout.addView(helpLayout, 0);
        headerLayout.addView(siteLayout, 0);
        headerLayout.addView(calLayout, 0);
        headerLayout.addView(closeLayout, 0);

        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        siteButton.setOnClickListener(this);
        calButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The application-wide list is reused across screens and reloaded only when missing or
        // empty; after a reload it can still be empty, and releaseBackground then switches to the
        // fallback path.
        planets = VoidMoonApplication.dayEvents;
        if (planets == null || VoidMoonApplication.dayEvents.size() == 0) {
            VoidMoonApplication.loadDayEvents(this, showJustSeptenerPlanets);
            planets = VoidMoonApplication.dayEvents;
        }

        releaseBackground();
    }

    private void releaseBackground() {

        Location location = getCurrentLocation();

        // The cached spans are used only when the location time lies inside the table range and at
        // least one span exists; otherwise the rows are computed from the renderer.
        useFallback = location.getTime() < AstroTables.tableRange[0] || location.getTime() > AstroTables.tableRange[1] || planets == null || planets.size() == 0;

        items = new ArrayList<>();

        if (!useFallback) {

            sectionPositions.clear();

            long time = location.getTime();
            boolean futureFound = false;
            int futureDayNumber = 0;
            int leastInFutureDay = 0;
            vocNow = false;

            // Assumes planets is sorted by time. Spans that ended before now are only counted, the
            // first span not yet ended is taken as current, and later spans are taken while they
            // end within three weeks; the scan stops at the first span ending beyond that.
            for (int p = 0; p < planets.size(); p++) {
                DateSpan zodEvent = planets.get(p);

                long end = zodEvent.getEnd();
                long begin = zodEvent.getStart();

                if (!futureFound) {
                    if (time > end) {
                        // Example: now = 100 and spans end at 50, 80, 150, 300; the first two only
                        // raise the counter to 2, so span 2 is the current one and becomes
                        // leastInFutureDay.
                        futureDayNumber++;
                    }
                    else {
                        // The span has started and not ended. This flag is overwritten below from
                        // the span's type, so it only holds when no span is found.
                        if (time > begin) vocNow = true;
                        sectionPositions.add(futureDayNumber);
                        leastInFutureDay = futureDayNumber;
                        futureDayNumber++;
                        futureFound = true;
                    }
                    continue;
                }

                if (time + VoidMoonApplication.threeWeeksMillis > end) {
                    // Post-increment records this span's index and moves the counter to the next
                    // one.
                    sectionPositions.add(futureDayNumber++);
                    continue;
                }

                break;

            }

            if (sectionPositions.size() > 0) {
                currentSign = planets.get(sectionPositions.get(0)).getType();
                // Types above 11 mark a void-of-course span, and 0–11 are signs.
                vocNow = currentSign > 11;
            }

            if (vocNow) {
                items.add(new Item(1, VoidMoonApplication.getLocalized(this, "VOCisNOW"), 13, -1788359));
            }

            // Expanded mode lists every cached span, not just the three-week window; only the
            // current span gets the seconds format, id 0 and the highlight colour.
            if (planetsHidden) {

                for (int p = 0; p < planets.size(); p++) {
                    DateSpan zodEvent = planets.get(p);
                    // When no span is current, leastInFutureDay stays 0, so span 0 is styled as
                    // current.
                    if (p != leastInFutureDay) {
                        calendar.setTimeInMillis(zodEvent.getStart());
                        int monthNumber = calendar.get(Calendar.MONTH);
                        int year = calendar.get(Calendar.YEAR);
                        // Rows other than the current one get a key built from the start's year
                        // and month as their id, which the adapter's fast-scroll indexing compares
                        // against.
                        items.add(new Item(VoidMoonApplication.makeDateKey(year, monthNumber),
                            publicDateTimeFormat.format(zodEvent.getStart()) + " " + VoidMoonApplication.codePointToString(0x2014) + " " + publicDateTimeFormat.format(zodEvent.getEnd()),
                            zodEvent.getType(),
                            -1
                        ));
                    }
                    else {
                        items.add(new Item(0,
                            dayMonthSecondsFormat.format(zodEvent.getStart()) + " " + VoidMoonApplication.codePointToString(0x2014) + " " + dayMonthSecondsFormat.format(zodEvent.getEnd()),
                            zodEvent.getType(),
                            -1788359
                        ));
                    }

                }

            }
            else {

                // The first entry in sectionPositions is always the current span, so only that row
                // gets the seconds format and the highlight colour.
                boolean isToday = true;

                for (int s = 0; s < sectionPositions.size(); s++) {
                    int positionNumber = sectionPositions.get(s);
                    if (isToday) {
                        items.add(new Item(0,
                            dayMonthSecondsFormat.format(planets.get(positionNumber).getStart()) + " " + VoidMoonApplication.codePointToString(0x2014) + " " + dayMonthSecondsFormat.format(planets.get(positionNumber).getEnd()),
                            planets.get(positionNumber).getType(),
                            -1788359
                        ));
                        isToday = false;
                        continue;
                    }

                    calendar.setTimeInMillis(planets.get(positionNumber).getStart());
                    int monthNumber = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    items.add(new Item(
                        VoidMoonApplication.makeDateKey(year, monthNumber),
                        publicDateTimeFormat.format(planets.get(positionNumber).getStart()) + " " + VoidMoonApplication.codePointToString(0x2014) + " " + publicDateTimeFormat.format(planets.get(positionNumber).getEnd()),
                        planets.get(positionNumber).getType(),
                        -1
                    ));
                }

            }

        }

        else {

            long time = location.getTime();

            // two weeks ahead
            long end = location.getTime() + 1209600000L;

            // The shown code reads the result as index 0 = sign, index 1 = zero for a
            // void-of-course span, and indices 2 and 3 = start and end times.
            long[] nextRow = getRenderer().houseSpans(time, showJustSeptenerPlanets);

            if (nextRow[1] == 0) {
                items.add(new Item(1, VoidMoonApplication.getLocalized(this, "VOCisNOW"), 13, -1788359));
            }
            items.add(new Item(0,
                dayMonthSecondsFormat.format(nextRow[2]) + " " + VoidMoonApplication.codePointToString(0x2014) + " " + dayMonthSecondsFormat.format(nextRow[3]),
                nextRow[1] == 0 ? 12 : (int) nextRow[0],
                -1788359
            ));

            // allEvents returns one list per planet set; index 1 is taken when only the septener
            // planets are wanted, and index 0 otherwise.
            ArrayList<NakEvent> phases = (ArrayList<NakEvent>) getRenderer().allEvents(time, end, true).get(showJustSeptenerPlanets ? 1 : 0);

            if (phases.size() > 0) {
                int i = 0;
                // Each row spans from one event to the next, and the ++i inside the format call
                // advances the loop, so n events give n − 1 rows and a single event gives none.
                while (i < phases.size() - 1) {
                    int sign = phases.get(i).code;
                    // Any code above 11 is shown as the single void-of-course type 12.
                    if (sign > 11) {
                        sign = 12;
                    }
                    items.add(new Item(0,
                        dayMonthSecondsFormat.format(phases.get(i).time) + " " + VoidMoonApplication.codePointToString(0x2014) + " " + dayMonthSecondsFormat.format(phases.get(++i).time),
                        sign,
                        -1
                    ));
                }
            }

        }

        ZodiacAdapter adapter = new ZodiacAdapter(this, android.R.layout.simple_list_item_1, items);
        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // The list view and adapter are replaced on every call, so toggling the close button
        // rebuilds the whole list.
        listView.setFastScrollEnabled(true);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btncal:
                Intent calSettings = new Intent(this, ACalendarView.class);
                calSettings.putExtra("showphases", showPhases);
                startActivity(calSettings);
                break;
            case R.id.btnclose:
                // Flips between the three-week window and the full span list, then rebuilds the
                // rows at once.
                planetsHidden = !planetsHidden;
                releaseBackground();
                break;
            case R.id.btnhlp:
                Intent helpPage = new Intent(this, AAboutDescr.class);
                // Passes the sign found by the last releaseBackground run, or 12 if none was
                // found.
                helpPage.putExtra("miz", currentSign);
                startActivity(helpPage);
                break;
            case R.id.btnbck:
                // Returns RESULT_OK to the caller before closing.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btnsite:
                openScreen();
                break;
        }
    }

    public void inflateNativeAd() {
        // Fills the fast-scroll label array shared by all instances; it must run before the
        // adapter's getSections copies it.
        sectionLabels[0] = VoidMoonApplication.getLocalized(this, "Now");
        for (int i = 2016; i < 2030; i++) {
            sectionLabels[i - 2016 + 1] = "'" + i;
        }
    }

    public void pauseAdContainer() {
        // Fills the shared sign-name table that ZodiacAdapter.getView reads by each item's level:
        // slots 0–11 are the signs, 12 is void of course and 13 is the "void of course now" text.
        VoidMoonApplication.signNames[0] = VoidMoonApplication.getLocalized(this, "Aries");
        VoidMoonApplication.signNames[1] = VoidMoonApplication.getLocalized(this, "Taurus");
        VoidMoonApplication.signNames[2] = VoidMoonApplication.getLocalized(this, "Gemini");
        VoidMoonApplication.signNames[3] = VoidMoonApplication.getLocalized(this, "Cancer");
        VoidMoonApplication.signNames[4] = VoidMoonApplication.getLocalized(this, "Leo");
        VoidMoonApplication.signNames[5] = VoidMoonApplication.getLocalized(this, "Virgo");
        VoidMoonApplication.signNames[6] = VoidMoonApplication.getLocalized(this, "Libra");
        VoidMoonApplication.signNames[7] = VoidMoonApplication.getLocalized(this, "Scorpius");
        VoidMoonApplication.signNames[8] = VoidMoonApplication.getLocalized(this, "Sagittarius");
        VoidMoonApplication.signNames[9] = VoidMoonApplication.getLocalized(this, "Capricornus");
        VoidMoonApplication.signNames[10] = VoidMoonApplication.getLocalized(this, "Aquarius");
        VoidMoonApplication.signNames[11] = VoidMoonApplication.getLocalized(this, "Pisces");
        VoidMoonApplication.signNames[12] = VoidMoonApplication.getLocalized(this, "VoC");
        VoidMoonApplication.signNames[13] = VoidMoonApplication.getLocalized(this, "VOCisNOW");
    }

    @Override
    protected void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);

        // The header is split into five equal columns. Example: with w = 1000 each column is 200
        // wide, so the button centers fall at 100, 300, 500, 700 and 900.
        float buttonWidth = w * 0.2f;
        // The header height is the screen height times the inverse golden ratio to the fifth
        // power, about 0.09 of h.
        float buttonHeight = (float) (h * Math.pow(VoidMoonApplication.goldenRatioInverse, 5));

        // The order here is not the header order: segments[1] goes to the calendar button, [3] to
        // help, [4] to close and [2] to site, as matched below.
        VView.TextSegment[] segments = new VView.TextSegment[] {
            new VView.TextSegment(localize("Close", 180), buttonWidth, buttonHeight, true, getFont()),
            new VView.TextSegment(localize("Calendar", 281), buttonWidth, buttonHeight, true, getFont()),
            new VView.TextSegment(localize("SiteHelp", 179), buttonWidth, buttonHeight, true, getFont()),
            new VView.TextSegment(localize("Description", 274), buttonWidth, buttonHeight, true, getFont()),
            new VView.TextSegment(localize("ClosestAll", 169), buttonWidth, buttonHeight, true, getFont())
        };

        // Returns one text size that fits all five labels in their boxes, so every button uses the
        // same size.
        float maxTextSize = new VView(this).fitTextSegments(useBatch, scaleFactor, segments);

        headerLayout.setBounds(0, 0, w, buttonHeight); headerLayout.applyPosition();
        backLayout.setBounds(0, 0, buttonWidth, buttonHeight); backLayout.applyPosition();
        helpLayout.setBounds(buttonWidth, 0, buttonWidth, buttonHeight); helpLayout.applyPosition();
        calLayout.setBounds(2 * buttonWidth, 0, buttonWidth, buttonHeight); calLayout.applyPosition();
        closeLayout.setBounds(3 * buttonWidth, 0, buttonWidth, buttonHeight); closeLayout.applyPosition();
        siteLayout.setBounds(4 * buttonWidth, 0, buttonWidth, buttonHeight); siteLayout.applyPosition();

        float centerY = buttonHeight * 0.5f;
        // Each button is centered in its own layout column: back 0.5, help 1.5, calendar 2.5,
        // close 3.5 and site 4.5 column widths from the left.
        backButton.setState(buttonWidth * 0.5f, centerY, segments[0].w, segments[0].h, scaleFactor);
        backButton.setTextWithSize(useBatch, maxTextSize, true, segments[0].t);
        calButton.setState(buttonWidth * 2.5f, centerY, segments[1].w, segments[1].h, scaleFactor);
        calButton.setTextWithSize(useBatch, maxTextSize, true, segments[1].t);
        siteButton.setState(buttonWidth * 4.5f, centerY, segments[2].w, segments[2].h, scaleFactor);
        siteButton.setTextWithSize(useBatch, maxTextSize, true, segments[2].t);
        helpButton.setState(buttonWidth * 1.5f, centerY, segments[3].w, segments[3].h, scaleFactor);
        helpButton.setTextWithSize(useBatch, maxTextSize, true, segments[3].t);
        closeButton.setState(buttonWidth * 3.5f, centerY, segments[4].w, segments[4].h, scaleFactor);
        closeButton.setTextWithSize(useBatch, maxTextSize, true, segments[4].t);
    }

    @Override
    protected void startAlphaAnim() {
        // All five header layouts pulse together, and stopAlphaAnim stops the same five.
        backLayout.startPulse();
        helpLayout.startPulse();
        siteLayout.startPulse();
        calLayout.startPulse();
        closeLayout.startPulse();
    }

    @Override
    protected void stopAlphaAnim() {
        backLayout.stopPulse();
        helpLayout.stopPulse();
        calLayout.stopPulse();
        closeLayout.stopPulse();
        siteLayout.stopPulse();
    }

    /**
     * Position updates are ignored here; the rows reflect the location read in onCreate and on
     * each close-button toggle.
     */
    @Override
    protected void onPositionReady(Location location) {

    }

    private class ZodiacAdapter extends ArrayAdapter<Item> implements SectionIndexer {

        /**
         * Section keys: 0 for the current-span rows, then year × 100 for 2016–2029, so that each
         * entry pairs with the label at the same index in sectionLabels.
         */
        private int[] sectionStarts = new int[] {0, 2016*100, 2017*100, 2018*100, 2019*100, 2020*100,
            2021*100, 2022*100, 2023*100, 2024*100, 2025*100, 2026*100, 2027*100,
            2028*100, 2029*100};
        private Context context;

        public ZodiacAdapter(Context context, int textViewResourceId, List<Item> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public int getPositionForSection(int section) {

            // This ends the backward search below when no earlier section has a matching row.
            if (section < 0) return 0;

            for (int i = 0; i < this.getCount(); i++) {
                // Returns the first row whose id equals the section key; if none matches, the
                // search recurses to the previous section, so a missing year jumps to the nearest
                // earlier one.
                if ((this.getItem(i)).getId() == sectionStarts[section]) return i;
            }

            return this.getPositionForSection(section - 1);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout comes from the parent size: row height is parent height × scaleFactor
            // / 13, the symbol column is width × inverse golden ratio to the fourth power (about
            // 0.146 of the width), and the text fills the rest.
            float dd = (float) parent.getWidth();

            float menuit = (float) parent.getHeight() / (13f / scaleFactor);
            float wpd = (float) (dd * Math.pow(VoidMoonApplication.goldenRatioInverse, 4));
            float wdt = dd - wpd;

            boolean firstLayout = false;
            VRelativeLayout menuitem;
            if (convertView == null) {
                menuitem = (VRelativeLayout) View.inflate(context, R.layout.itemsico, null);
                menuitem.setBounds(0, 0, dd, menuit);
                menuitem.applyPosition();
                // Typefaces and positions are set only on a newly inflated row; recycled rows keep
                // those from their first layout, and only text and colours are refreshed.
                firstLayout = true;
            }
            else {
                menuitem = (VRelativeLayout) convertView;
            }

            VView subTitle = (VView) menuitem.findViewById(R.id.thedate);
            VView title = (VView) menuitem.findViewById(R.id.showtxt);
            VView title_char = (VView) menuitem.findViewById(R.id.zod_t);

            Item item = this.getItem(position);

            title_char.setTextColor(-1);

            // The item's index value is used directly as the date text colour.
            subTitle.setTextColor(item.getIndex());

            if (firstLayout) {
                subTitle.setTypeface(VoidMoonApplication.boldTypeface);
                title_char.setTypeface(VoidMoonApplication.symbolTypeface);
                title_char.setState(wpd * 0.5f, menuit * 0.5f, wpd, menuit, scaleFactor);
                subTitle.setState(dd - wdt * 0.5f, menuit * 0.5f, wdt, menuit, scaleFactor);
            }

            subTitle.setTextOpt(true, item.getName());
            title.setVisibility(View.GONE);

            // The plain title is hidden but still given the localized sign name, while the visible
            // symbol comes from CalendarData for the same level.
            title.setTextRaw(VoidMoonApplication.signNames[item.getLevel()]);
            title_char.setTextOpt(firstLayout, CalendarData.getSignName(item.getLevel()));
            title_char.setTag(R.id.TAG_8);

            // Level 12 rows get the highlight colour and all other levels white; recycled rows
            // need both branches so that an old colour is not kept.
            if (item.getLevel() == 12) {
                title_char.setTextColor(-1788359);
            }
            else {
                title_char.setTextColor(-1);
            }

            return menuitem;
        }

        @Override
        public Object[] getSections() {

            // Copies the shared labels, one per sectionStarts entry, so the two arrays must stay
            // the same length.
            String[] sectionsArr = new String[sectionStarts.length];
            for (int i = 0; i < sectionStarts.length; i++) {
                sectionsArr[i] = sectionLabels[i];
            }

            return sectionsArr;

        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }
    }


}
