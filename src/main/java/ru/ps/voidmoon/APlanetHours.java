/*
 * Shows the planetary hours for the current location as a scrollable list, headed by a sunrise and
 * sunset row. When the base class reports a position, onPositionReady finds the day's sunrise and
 * sunset and asks the renderer for the hour arcs. It then turns the arcs into rows in allHours,
 * derives the shorter filteredHours from them, and copies one of the two into displayedHours,
 * which the adapter wraps. showCurrent, saved under "currentt", picks which list is shown and is
 * flipped by a header button. Until the first result arrives the progress bar stays up and the
 * toggle and description buttons do nothing.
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
import java.util.List;

import ru.ps.calc.HouseArc;

public class APlanetHours extends BaseLocation implements View.OnClickListener
{
    /**
     * Indexed by a row's planet number. Slot 7 stays empty, so the sunrise/sunset row, which is
     * built with planet 7, gets no name. The array is static, so localizePlanetNames overwrites it
     * for every instance of the activity.
     */
    private static String[] planetNames = {"Sun", "Venus", "Mercury", "Moon", "Saturn", "Jupiter", "Mars", ""};
    /**
     * Index 0 (gold) colours night hours; index 1 (white) colours day hours and the header row.
     */
    private static int[] sectionColors = {0xffe4b639, 0xffffffff};
    /**
     * Titles for the adapter's three fast-scroll sections, replaced with localized text in
     * onCreate.
     */
    private static String[] sectionNames = {"Now", "Day", "Night"};
    /**
     * Shown in place of a sunrise or sunset time that was not found in the day range; it is set
     * from resources in onCreate.
     */
    private static String noDateText = "";
    private _ScrollVIndexableListView listView;
    private PlanetAdapter adapter;
    private Thread workerThread;
    private ProgressBar progressBar;
    private VRelativeLayout headerLayout;
    private VView btnBack, btnHelp, btnClose, btnSite;
    private VRelativeLayout layoutBack, layoutHelp, layoutClose, layoutSite;
    /**
     * Every built row: the sunrise/sunset header followed by one row per hour arc.
     */
    private ArrayList<PlanetHourItem> allHours = new ArrayList<PlanetHourItem>();
    /**
     * The subset of allHours that filterHours keeps.
     */
    private ArrayList<PlanetHourItem> filteredHours = new ArrayList<PlanetHourItem>();
    /**
     * Arcs from the last computePlanetTimes call, in the renderer's order; the first one is
     * treated as the current hour.
     */
    private ArrayList<HouseArc> planetTimes = new ArrayList<HouseArc>();
    private HouseArc currentPlanetTime = new HouseArc();
    /**
     * The list the adapter wraps. refreshList refills it in place, so it must never be swapped for
     * another list object.
     */
    private ArrayList<PlanetHourItem> displayedHours = new ArrayList<PlanetHourItem>();
    /**
     * True shows filteredHours, false shows allHours.
     */
    private boolean showCurrent = true;
    /**
     * The first arc's planet modulo 12, handed to the description screen under "plhs".
     */
    private int hourIndex = 0;
    /**
     * Sunrise and sunset for the header row. Each time keeps its placeholder value unless the
     * matching flag in riseSetValid is true.
     */
    private long[] riseSetTimes = new long[]{System.currentTimeMillis(), System.currentTimeMillis()};
    private boolean[] riseSetValid = new boolean[]{false, false};

    @Override
    public void onCreate(Bundle bundle)
    {
        // The static name tables are localized first, before any row can be drawn.
        localizeSectionNames();
        localizePlanetNames();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aplanethours);
        super.onCreate(bundle);
        noDateText = getResources().getString(R.string.nodate);
        // A saved choice between the filtered and the full list overrides the default of true.
        showCurrent = prefs.getBoolean("currentt", showCurrent);
        progressBar = (ProgressBar) findViewById(R.id.pbCont);
        listView = (_ScrollVIndexableListView) findViewById(R.id.listviewplanethour);
        listView.settattva(true);
        headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
        // Each button gets an empty layout inserted at the front of the header. onSizeChanged
        // later sizes these as four equal columns, and they carry the pulse animation.
        layoutBack = new VRelativeLayout(this);
        btnBack = (VView) findViewById(R.id.btnbck);
        btnBack.setTypeface(getFont());
        btnBack.setTextColor(0xffffffff);
        layoutHelp = new VRelativeLayout(this);
        btnHelp = (VView) findViewById(R.id.btnhlp);
        btnHelp.setTypeface(getFont());
        btnHelp.setTextColor(0xffffffff);
        layoutClose = new VRelativeLayout(this);
        btnClose = (VView) findViewById(R.id.btnclose);
        btnClose.setTypeface(getFont());
        btnClose.setTextColor(0xffffffff);
        layoutSite = new VRelativeLayout(this);
        btnSite = (VView) findViewById(R.id.btnsite);
        btnSite.setTypeface(getFont());
        btnSite.setTextColor(0xffffffff);
        headerLayout.addView(layoutBack, 0);
        headerLayout.addView(layoutHelp, 0);
        headerLayout.addView(layoutClose, 0);
        headerLayout.addView(layoutSite, 0);
        btnBack.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnSite.setOnClickListener(this);
        listView.setVisibility(View.VISIBLE);
        // The adapter wraps displayedHours itself, so later refills of that list appear after
        // notifyDataSetChanged.
        adapter = new PlanetAdapter(
                this, android.R.layout.simple_list_item_1, displayedHours);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        // The list stays hidden behind the progress bar until the first refreshList call swaps
        // them.
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void localizeSectionNames()
    {
        sectionNames[0] = VoidMoonApplication.getLocalized(this, "Now");
        sectionNames[1] = VoidMoonApplication.getLocalized(this, "day");
        sectionNames[2] = VoidMoonApplication.getLocalized(this, "night");
    }

    @Override
    protected void onPositionReady(Location location)
    {
        // The order matters. buildHourList reads the rise/set fields written by computeRiseSet and
        // the arcs and current arc written by computePlanetTimes. refreshList needs the lists that
        // buildHourList builds.
        long[] times = getDayRange(location.getTime());
        computeRiseSet(times, location);
        computePlanetTimes(location);
        buildHourList(location);
        refreshList(showCurrent);
    }

    // Keeps the first two entries and every hour that starts after the given time
    private void filterHours(Location location)
    {
        filteredHours.clear();
        for (int n = 0; n < allHours.size(); n++)
        {
            // While fewer than two rows are kept, items are taken without a time check, so the
            // header and the first (current) hour row stay even when they have already started. An
            // empty allHours gives an empty result.
            PlanetHourItem alarm = (PlanetHourItem) allHours.get(n);
            if (filteredHours.size() < 2)
            {
                filteredHours.add(alarm);
                continue;
            }
            if (alarm.getTime() > location.getTime())
                filteredHours.add(alarm);
        }
    }

    protected void computePlanetTimes(Location location)
    {
        // Asks for the hour arcs from the location's time in the activity's time zone. get(0)
        // below is read unconditionally, so the renderer is expected to return at least one arc.
        ArrayList<HouseArc> results = getRenderer().houseArcs(
                location.getTime(), location.getLatitude(), location.getLongitude(), 0.0,
                timeZone.getID(), false, true);
        HouseArc first = (HouseArc) results.get(0);
        // For example, planet 14 gives hourIndex 2, while values below 12 pass through unchanged.
        hourIndex = first.getPlanet() % 12;
        currentPlanetTime = first;
        // Cleared and refilled rather than replaced, so planetTimes stays the same object.
        planetTimes.clear();
        for (int n = 0; n < results.size(); n++)
        {
            planetTimes.add(results.get(n));
        }
    }

    private void computeRiseSet(long[] times, Location location)
    {
        // Each renderer call is followed by an interrupt check. Returning early leaves
        // riseSetTimes and riseSetValid from the previous run untouched.
        long[] risings = getRenderer().sunRises(
                location.getTime(), location.getLatitude(), location.getLongitude(), 0.0);
        if (Thread.currentThread().isInterrupted())
            return;
        long[] settings = getRenderer().sunSets(
                location.getTime(), location.getLatitude(), location.getLongitude(), 0.0);
        if (Thread.currentThread().isInterrupted())
            return;
        // findIndexInRange looks for the event that falls inside the day range from getDayRange. A
        // negative index is treated as not found; the placeholder current time is then kept but
        // flagged invalid.
        int riseIdx = VoidMoonApplication.findIndexInRange(risings, times);
        int setIdx = VoidMoonApplication.findIndexInRange(settings, times);
        long[] rs = new long[]{System.currentTimeMillis(), System.currentTimeMillis()};
        boolean[] valid = new boolean[]{riseIdx >= 0, setIdx >= 0};
        if (valid[0])
            rs[0] = risings[riseIdx];
        if (valid[1])
            rs[1] = settings[setIdx];
        // Both fields are replaced with new arrays instead of being written element by element.
        riseSetTimes = rs;
        riseSetValid = valid;
        if (Thread.currentThread().isInterrupted())
            return;
    }

    protected void buildHourList(Location location)
    {
        long baseTime = location.getTime();
        allHours.clear();
        // Calendar fields 11 to 14 are hour of day, minute, second and millisecond, and field 5 is
        // day of month, so these steps move the calendar to the midnight after baseTime.
        calendar.setTimeInMillis(baseTime);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        calendar.add(5, 1);
        // A missing sunrise or sunset shows noDateText in its place in the header label.
        String risePart = riseSetValid[0] ? secondsTimeFormat.format(Long.valueOf(riseSetTimes[0])) : noDateText;
        String setPart = riseSetValid[1] ? secondsTimeFormat.format(Long.valueOf(riseSetTimes[1])) : noDateText;
        String riseLabel = VoidMoonApplication.getLocalized(this, "sunrise") + ": " + risePart + " " + VoidMoonApplication.getLocalized(this, "sunset") + ": " + setPart;
        // The header row uses section 0, planet 7 (an empty name), hour number -1, the day flag
        // and the white colour, and is timed at the location's time.
        allHours.add(new PlanetHourItem(0, riseLabel, 7, -1, true, baseTime, sectionColors[1]));
        int dayColor = sectionColors[currentPlanetTime.isDay() ? 1 : 0];
        boolean isFirst = true;
        for (int n = 0; n < planetTimes.size(); n++)
        {
            HouseArc arc = (HouseArc) planetTimes.get(n);
            // For the first (current) arc the section comes from its end time; for every later arc
            // it comes from the start time.
            if (isFirst)
            {
                calendar.setTimeInMillis(arc.getEnd());
            } else
            {
                calendar.setTimeInMillis(arc.getStart());
            }
            int hourOfDay = calendar.get(11);
            int category = arc.getPlanet();
            int color = sectionColors[arc.isDay() ? 1 : 0];
            String nowPrefix = n == 0 ? VoidMoonApplication.getLocalized(this, "Now") + ": " : "";
            // Only the first row gets the "Now" prefix. The shown number counts 1 to 12 within day
            // or night, so hour number 13 gives 13 % 12 + 1 = 2.
            String label = nowPrefix + Integer.toString((arc.getHourNumber() % 12) + 1) + ": " + secondsTimeFormat.format(Long.valueOf(arc.getStart())) + " " + VoidMoonApplication.codePointToString(0x2014) + " " + secondsTimeFormat.format(Long.valueOf(arc.getEnd()));
            // The section groups rows into three-hour blocks of the clock. An arc at 14:xx gives
            // 14 / 3 + 1 = 5 and one at 00:xx gives 1, leaving 0 for the header.
            allHours.add(new PlanetHourItem(hourOfDay / 3 + 1, label, category, arc.getHourNumber() % 12, arc.isDay(), arc.getStart(), color));
            isFirst = false;
        }
        // filteredHours is rebuilt from the fresh allHours on every call.
        filterHours(location);
    }

    private void refreshList(boolean filtered)
    {
        // displayedHours is refilled on the calling thread; only the view updates are posted with
        // runOnUiThread.
        displayedHours.clear();
        ArrayList<PlanetHourItem> src = filtered ? filteredHours : allHours;
        for (int n = 0; n < src.size(); n++)
        {
            displayedHours.add(src.get(n));
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The first refresh after loading swaps the progress bar for the list; later
                // refreshes only redraw.
                if (progressBar.getVisibility() == View.VISIBLE)
                {
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                listView.requestLayout();
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnbck:
                // -1 is Activity.RESULT_OK.
                setResult(-1);
                finish();
                break;
            case R.id.btnclose:
                // Ignored while loading. Otherwise it flips between the filtered and the full list
                // and stores the choice under "currentt" at once with commit.
                if (progressBar.getVisibility() == View.GONE)
                {
                    showCurrent = !showCurrent;
                    prefs.edit().putBoolean("currentt", showCurrent).commit();
                    refreshList(showCurrent);
                }
                break;
            case R.id.btnsite:
                openScreen();
                break;
            case R.id.btnhlp:
                if (progressBar.getVisibility() == View.GONE)
                {
                    Intent about = new Intent(this, AAboutDescr.class);
                    about.putExtra("plhs", hourIndex);
                    startActivity(about);
                }
                break;
        }
    }

    private void localizePlanetNames()
    {
        planetNames[0] = VoidMoonApplication.getLocalized(this, "sun");
        planetNames[1] = VoidMoonApplication.getLocalized(this, "ven");
        planetNames[2] = VoidMoonApplication.getLocalized(this, "mer");
        planetNames[3] = VoidMoonApplication.getLocalized(this, "moo");
        planetNames[4] = VoidMoonApplication.getLocalized(this, "sat");
        planetNames[5] = VoidMoonApplication.getLocalized(this, "jup");
        planetNames[6] = VoidMoonApplication.getLocalized(this, "mar");
        planetNames[7] = "";
    }

    @Override
    protected void onSizeChanged(int width, int height)
    {
        super.onSizeChanged(width, height);
        // The header is split into four equal columns. Each button is centred at a half-column
        // offset: back in column 0, help in 1, toggle in 2 and site in 3.
        float columnWidth = width / 4f;
        float headerHeight = (float) (height * Math.pow(VoidMoonApplication.goldenRatioInverse, 5));
        headerLayout.setBounds(0f, 0f, width, headerHeight);
        headerLayout.applyPosition();
        layoutBack.setBounds(0f, 0f, columnWidth, headerHeight);
        layoutBack.applyPosition();
        layoutHelp.setBounds(columnWidth, 0f, columnWidth, headerHeight);
        layoutHelp.applyPosition();
        layoutClose.setBounds(columnWidth * 2f, 0f, columnWidth, headerHeight);
        layoutClose.applyPosition();
        layoutSite.setBounds(columnWidth * 3f, 0f, columnWidth, headerHeight);
        layoutSite.applyPosition();
        // The labels don't follow the ids: btnBack shows "Close", btnHelp "Description", btnClose
        // "ClosestAll" and btnSite "SiteHelp".
        String tbCloseText = localize("Close", 0xb4);
        String tbAboutText = localize("SiteHelp", 0xb3);
        String tbDescrText = localize("Description", 0x112);
        String tbAllPlText = localize("ClosestAll", 0xa9);
        VView.TextSegment tsClose = new VView.TextSegment(tbCloseText, columnWidth, headerHeight, true, getFont());
        VView.TextSegment tsAbout = new VView.TextSegment(tbAboutText, columnWidth, headerHeight, true, getFont());
        VView.TextSegment tsDescr = new VView.TextSegment(tbDescrText, columnWidth, headerHeight, true, getFont());
        VView.TextSegment tsAllpl = new VView.TextSegment(tbAllPlText, columnWidth, headerHeight, true, getFont());
        VView.TextSegment[] allemts = {tsClose, tsAbout, tsDescr, tsAllpl};
        VView pumpVT = new VView(this);
        // One text size is fitted across all four labels so the header text is uniform. Each
        // button then takes its segment's width, height and text from the array.
        float textSize = pumpVT.fitTextSegments(useBatch, scaleFactor, allemts);
        tsClose = allemts[0];
        btnBack.setState(columnWidth * 0.5f, headerHeight * 0.5f, tsClose.w, tsClose.h, scaleFactor);
        btnBack.setTextWithSize(useBatch, textSize, true, tsClose.t);
        tsAbout = allemts[1];
        btnSite.setState(columnWidth * 3.5f, headerHeight * 0.5f, tsAbout.w, tsAbout.h, scaleFactor);
        btnSite.setTextWithSize(useBatch, textSize, true, tsAbout.t);
        tsDescr = allemts[2];
        btnHelp.setState(columnWidth * 1.5f, headerHeight * 0.5f, tsDescr.w, tsDescr.h, scaleFactor);
        btnHelp.setTextWithSize(useBatch, textSize, true, tsDescr.t);
        tsAllpl = allemts[3];
        btnClose.setState(columnWidth * 2.5f, headerHeight * 0.5f, tsAllpl.w, tsAllpl.h, scaleFactor);
        btnClose.setTextWithSize(useBatch, textSize, true, tsAllpl.t);
    }

    @Override
    protected void startAlphaAnim()
    {
        layoutBack.startPulse();
        layoutHelp.startPulse();
        layoutSite.startPulse();
        layoutClose.startPulse();
    }

    @Override
    protected void stopAlphaAnim()
    {
        layoutBack.stopPulse();
        layoutHelp.stopPulse();
        layoutClose.stopPulse();
        layoutSite.stopPulse();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (workerThread != null)
        {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    private class PlanetAdapter extends ArrayAdapter<PlanetHourItem> implements SectionIndexer
    {
        private int[] sectionTypes = {0, 1, 2};
        private Context context;

        public PlanetAdapter(Context context, int id, List<PlanetHourItem> items)
        {
            super(context, id, items);
            this.context = context;
        }

        @Override
        public int getPositionForSection(int sectionIndex)
        {
            // Walks from the requested section down to 0 and returns the first matching row:
            // section 0 needs hour number 0, section 1 a day row and section 2 a night row. For
            // example, asking for night with no night rows falls back to the first day row. If
            // nothing matches at all, 0 is returned.
            for (int i = sectionIndex; i >= 0; i--)
            {
                for (int j = 0; j < getCount(); j++)
                {
                    if (i > 0)
                    {
                        int type = getItem(j).isDay() ? 1 : 2;
                        if (type == sectionTypes[i])
                            return j;
                    } else
                    {
                        if (getItem(j).getHourNumber() == 0 && sectionTypes[i] == 0)
                            return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            float rowWidth = parent.getWidth();
            // A row is a thirteenth of the list height, scaled by scaleFactor: with height 1300
            // and scaleFactor 1 each row is 100 tall. The symbol column takes rowWidth times
            // goldenRatioInverse cubed, and the text column takes the rest.
            float rowHeight = parent.getHeight() / (13f / scaleFactor);
            float symbolWidth = (float) (rowWidth * Math.pow(VoidMoonApplication.goldenRatioInverse, 3));
            float textWidth = rowWidth - symbolWidth;
            boolean recreate;
            VRelativeLayout rl;
            // Only freshly inflated rows get bounds, typefaces and positions; recycled rows keep
            // the ones set when they were made. Colour and text are set on every call.
            if (convertView == null)
            {
                rl = (VRelativeLayout) View.inflate(context, R.layout.items, null);
                rl.setBounds(0f, 0f, rowWidth, rowHeight);
                rl.applyPosition();
                recreate = true;
            } else
            {
                rl = (VRelativeLayout) convertView;
                recreate = false;
            }
            VView planetDescr = (VView) rl.findViewById(R.id.thedate);
            VView symbol = (VView) rl.findViewById(R.id.showtattva);
            VView planetName = (VView) rl.findViewById(R.id.planet_t);
            PlanetHourItem alarm = getItem(position);
            planetName.setTextColor(0xffffffff);
            planetDescr.setTextColor(alarm.getColor());
            if (recreate)
            {
                planetName.setTypeface(VoidMoonApplication.symbolTypeface);
                planetDescr.setTypeface(VoidMoonApplication.boldTypeface);
                planetName.setState(symbolWidth * 0.5f, rowHeight * 0.5f, symbolWidth, rowHeight, scaleFactor);
                planetDescr.setState(rowWidth - textWidth * 0.5f, rowHeight * 0.5f, textWidth, rowHeight, scaleFactor);
            }
            planetDescr.setTextOpt(true, alarm.getName());
            symbol.setTextRaw((alarm.getHourNumber() + 1) + " " + (alarm.isDay() ? VoidMoonApplication.getLocalized(APlanetHours.this, "day_") : VoidMoonApplication.getLocalized(APlanetHours.this, "night_")) + " " + VoidMoonApplication.getLocalized(APlanetHours.this, "hour") + ": " + planetNames[alarm.getPlanet()]);
            symbol.setVisibility(View.GONE);
            // The row's planet number indexes planetNames and the symbol lookup, so it must lie
            // within planetNames' eight slots.
            planetName.setTextOpt(true, AstroTables.getPlanetSymbol(getItem(position).getPlanet()));
            planetName.setTag(R.id.TAG_8);
            return rl;
        }

        @Override
        public Object[] getSections()
        {
            // Section titles come from the static sectionNames, one per entry in sectionTypes.
            String[] sections = new String[sectionTypes.length];
            for (int i = 0; i < sectionTypes.length; i++)
            {
                sections[i] = sectionNames[i];
            }
            return sections;
        }
    }
}
