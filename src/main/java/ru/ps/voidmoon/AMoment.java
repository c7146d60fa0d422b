/*
 * Collects a moment, a place and a time zone, runs a series of renderer calculations for them and
 * hands the results to the description screen. Position, date and zone each come either from the
 * device (toggle on) or from a manual value, and the chosen… accessors decide which one a run
 * uses. Intent extras seed the state; AlertBox pickers and results from the map and city-list
 * screens change it, and the update…Label methods echo the manual values on the buttons. OK, or a
 * SENDER extra after a one-second delay, starts one worker thread that runs the compute stages in
 * order and stores their results in fields. When it finishes, the results are written to shared
 * preferences, ADescription is opened and this screen closes.
 */
package ru.ps.voidmoon;

import ru.ps.vm.AlertBox;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.ps.data.model.CityItem;
import ru.ps.calc.CalcResult;
import ru.ps.calc.HouseArc;
import ru.ps.calc.HouseInterval;

public class AMoment extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares it; onCreate sets its zone to the device default before
     * formatting today's date.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    private VRelativeLayout headerLayout;

    private VView btnBack;
    private VView btnSite;
    private VView btnOk;

    private VRelativeLayout leftLayout;
    private VRelativeLayout rightLayout;

    private TextView aboutText;
    private TextView timeText;

    private TextView posText;

    private TextView getCurPosText;
    private TextView curPosText;
    private TextView latText;
    private TextView curLatText;
    private TextView lonText;
    private TextView curLonText;
    private TextView setPosText;

    private TextView getCurDateText;
    private TextView curDateText;
    private TextView curDate;
    private TextView manualDate;

    private TextView tzText;

    private TextView getCurTzText;
    private TextView curTzText;
    private TextView curTz;
    private TextView manualTz;

    private Button btnOpenPos;
    private Button btnCityListOnline;
    private Button btnOpenDate;
    private Button btnOpenTime;
    private Button btnTz;

    private Button btnGMaps;

    private ToggleButton toggleCurPos;
    private ToggleButton toggleCurDate;
    private ToggleButton toggleCurTz;

    private TextView progressText;

    private ScrollView scrollView;

    private AlertBox picker;

    private Calendar calendar;

    private ProgressBar progressBar;

    /**
     * Filled by computeSunDay and written out under the sundayintent and sundaymonthintent keys.
     */
    private int sundayIntent;
    private int sundayMonth;

    /**
     * Percent from 0 to 100, written by updateProgress on the UI thread; hideContent reapplies it,
     * so a rebuilt layout keeps the bar where the worker left it.
     */
    private int progress = 0;

    /**
     * Position from the launching intent; used instead of the manual pair while useCurPosition is
     * set.
     */
    private double latitudeCur = 0.0f;
    private double longitudeCur = 0.0f;

    /**
     * Manual position, started from the current one in readExtras and replaced by the pickers, the
     * map or a chosen city.
     */
    private double latitude = 0.0f;
    private double longitude = 0.0f;

    /**
     * Manual moment in epoch milliseconds; used when useCurDate is false, and it is always the
     * value the date and time labels show.
     */
    private long manualMs = System.currentTimeMillis();
    /**
     * Index into timeZoneIds, not an offset; chosenTimeZone and updateTimeZoneLabel index the list
     * with it, so it must stay below the list size, which for this default means at least 16
     * entries.
     */
    private int manualTimeZone = 15;

    private boolean hasPositionIni = false;
    /**
     * Each use flag picks the device value over the manual one and mirrors its toggle button;
     * every manual edit clears the matching flag.
     */
    private boolean useCurPosition = false;
    private boolean useCurDate = false;
    private boolean useCurTz = false;
    /**
     * Set after the first onSizeChanged, so only the first layout pass scrolls the form to the
     * top.
     */
    private boolean scrolledToTop = false;

    /**
     * Last city chosen in the online list; only its coordinates and zone ID are read.
     */
    private CityItem data;

    private boolean northHemisphere = true;
    /**
     * Zone IDs from the tz_ar resource, in the order the time-zone picker uses for its indexes.
     */
    private ArrayList<String> timeZoneIds = new ArrayList<String>();

    /**
     * Worker for the single calculation run; it stays non-null from start until onDestroy, which
     * blocks a second start and tells onSizeChanged to keep the progress view.
     */
    private Thread calcThread;

    /**
     * Phase as a percentage with two decimals, set by computePhases.
     */
    private double phases = 0.0f;

    /**
     * Results of the compute stages; each keeps its old value when its stage gets no usable data
     * from the renderer.
     */
    private int nakshatra = 0;
    private int miz = 0;
    private int notvoc = 0;
    private int md = 0;
    private int plhs = 0;
    private int tat = 0;

    private boolean apasBefPrit = true;
    private boolean showSeptenerPlanets = true;

    private int sunDegBase;

    private boolean useIndia = false;

    /**
     * Created with the activity on the UI thread, so sendRunnable starts the calculation from that
     * thread.
     */
    private Handler senderHandler = new Handler();
    /**
     * SENDER extra, passed on unchanged to ADescription; null when the intent has none.
     */
    private String sender = null;

    /**
     * Posted by setupSender and removed in onDestroy.
     */
    private Runnable sendRunnable = new Runnable() {
        public void run() {
            startCalculation();
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The zone list is loaded first because manualTimeZone indexes into it, and every label
        // set below reads the selected zone through chosenTimeZone().
        String ids[] =
                getResources().getStringArray(R.array.tz_ar);

        timeZoneIds = VoidMoonApplication.listOf(ids);

        // Must come before setContentView, since Android accepts window features only before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.amoment);

        super.onCreate(savedInstanceState);

        // Fills the state fields before any label or toggle below reads them.
        readExtras();

        // Reads the intent extras, so it must run after readExtras() and before the
        // labels are filled from those fields.
        setupSender();

        progressBar = (ProgressBar) findViewById(R.id.pbCont);

        headerLayout = (VRelativeLayout) findViewById(R.id.llheader);

        // leftLayout and rightLayout are built in code rather than found in the layout, and
        // onSizeChanged gives them their bounds.
        leftLayout = new VRelativeLayout(this);

        btnBack = (VView) findViewById(R.id.btnbck);
        btnBack.setTextColor(Color.WHITE);
        btnBack.setTypeface(getFont());

        btnSite = (VView) findViewById(R.id.btnsite);
        btnSite.setTextColor(Color.WHITE);
        btnSite.setTypeface(getFont());

        rightLayout = new VRelativeLayout(this);

        btnOk = (VView) findViewById(R.id.btnok);
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTypeface(getFont());

        // Both are inserted at index 0, so rightLayout ends up first among the header's children.
        headerLayout.addView(leftLayout, 0);
        headerLayout.addView(rightLayout, 0);

        btnBack.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnSite.setOnClickListener(this);

        aboutText = (TextView) findViewById(R.id.tAbout);
        timeText = (TextView) findViewById(R.id.tTime);

        posText = (TextView) findViewById(R.id.tPOS);

        progressText = (TextView) findViewById(R.id.calculateprogress);

        getCurPosText = (TextView) findViewById(R.id.getcurpos_t);
        curPosText = (TextView) findViewById(R.id.curpos_t);
        latText = (TextView) findViewById(R.id.Lat_et_t2);
        curLatText = (TextView) findViewById(R.id.curLat);

        lonText = (TextView) findViewById(R.id.Lon_et_t2);
        curLonText = (TextView) findViewById(R.id.curLon);
        setPosText = (TextView) findViewById(R.id.setpos_t);

        getCurDateText = (TextView) findViewById(R.id.getcurdate_t);
        curDateText = (TextView) findViewById(R.id.curdate_t);
        curDate = (TextView) findViewById(R.id.curdate);
        manualDate = (TextView) findViewById(R.id.manualdate);

        tzText = (TextView) findViewById(R.id.TimeZone_t);

        getCurTzText = (TextView) findViewById(R.id.getcurtzdd);
        curTzText = (TextView) findViewById(R.id.curtz_t);
        curTz = (TextView) findViewById(R.id.curtz);
        manualTz = (TextView) findViewById(R.id.manualtz);

        btnOpenPos = (Button) findViewById(R.id.btnopenpos);
        btnCityListOnline = (Button) findViewById(R.id.btnCListOnline);
        btnGMaps = (Button) findViewById(R.id.btnGMaps);

        btnOpenDate = (Button) findViewById(R.id.btnopendate);
        btnOpenTime = (Button) findViewById(R.id.btnopentime);
        btnTz = (Button) findViewById(R.id.btntz);

        scrollView = (ScrollView) findViewById(R.id.scrollView1);

        btnOpenPos.setOnClickListener(this);
        btnCityListOnline.setOnClickListener(this);
        btnGMaps.setOnClickListener(this);
        btnOpenDate.setOnClickListener(this);
        btnOpenTime.setOnClickListener(this);
        btnTz.setOnClickListener(this);

        toggleCurPos = (ToggleButton) findViewById(R.id.TBisCurPos);
        toggleCurDate = (ToggleButton) findViewById(R.id.TBisCurDate);
        toggleCurTz = (ToggleButton) findViewById(R.id.TBisCurTZ);

        toggleCurPos.setOnClickListener(this);
        toggleCurDate.setOnClickListener(this);
        toggleCurTz.setOnClickListener(this);

        btnGMaps.setTypeface(getFont());

        aboutText.setText(VoidMoonApplication.getLocalized(this, "tAbout"));
        timeText.setText(VoidMoonApplication.getLocalized(this, "tTime"));

        posText.setText(VoidMoonApplication.getLocalized(this, "Position"));

        getCurPosText.setText(VoidMoonApplication.getLocalized(this, "getcurpos"));
        curPosText.setText(VoidMoonApplication.getLocalized(this, "curpos"));
        latText.setText(VoidMoonApplication.getLocalized(this, "Latitude"));
        lonText.setText(VoidMoonApplication.getLocalized(this, "Longitude"));
        setPosText.setText(VoidMoonApplication.getLocalized(this, "setpos"));

        getCurDateText.setText(VoidMoonApplication.getLocalized(this, "getcurdatedd"));
        curDateText.setText(VoidMoonApplication.getLocalized(this, "curdate"));

        TimeZone tz = TimeZone.getDefault();

        // Because the formatter is static, this zone change applies to every instance that uses
        // it.
        dateFormat.setTimeZone(tz);

        // Today's date in the device zone, independent of any manual zone chosen below.
        curDate.setText(dateFormat.format(Long.valueOf(System.currentTimeMillis())));
        manualDate.setText(VoidMoonApplication.getLocalized(this, "manualdate"));

        tzText.setText(VoidMoonApplication.getLocalized(this, "TimeZone"));

        getCurTzText.setText(VoidMoonApplication.getLocalized(this, "getcurtzdd"));
        curTzText.setText(VoidMoonApplication.getLocalized(this, "curtz"));

        // Shows the device zone name; case 2 of onActivityResult may later replace it with a
        // city's zone ID.
        curTz.setText(tz.getDisplayName());
        manualTz.setText(VoidMoonApplication.getLocalized(this, "manualtz"));

        btnOpenTime.setText(VoidMoonApplication.getLocalized(this, "btnopentime"));
        btnOpenDate.setText(VoidMoonApplication.getLocalized(this, "btnopendate"));
        btnOpenPos.setText(VoidMoonApplication.getLocalized(this, "btnopenpos"));

        btnTz.setText(VoidMoonApplication.getLocalized(this, "btntz"));

        btnCityListOnline.setText(VoidMoonApplication.getLocalized(this, "CitylistOnline"));

        btnGMaps.setText(localize("GoogleMaps", 0x113));

        // The toggles start from the flags read from the intent.
        toggleCurPos.setChecked(useCurPosition);
        toggleCurDate.setChecked(useCurDate);
        toggleCurTz.setChecked(useCurTz);

        // Without an initial position there is nothing to show as current, so the toggle is forced
        // off and disabled; useCurPosition keeps the value read from the intent.
        if (hasPositionIni) {
            curLatText.setText(VoidMoonApplication.formatCoordinate(latitudeCur, 1));
            curLonText.setText(VoidMoonApplication.formatCoordinate(longitudeCur, 0));

            toggleCurPos.setChecked(useCurPosition);
        } else {
            curLatText.setText(VoidMoonApplication.getLocalized(this, "notini"));
            curLonText.setText(VoidMoonApplication.getLocalized(this, "Position"));

            toggleCurPos.setChecked(false);
            toggleCurPos.setEnabled(false);
        }

        // The form starts visible and the progress view hidden; hideContent reverses this when a
        // run begins.
        scrollView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        updateAllLabels();

        // The picker must exist before any picker button can be pressed.
        setupPicker();
    }

    /**
     * Each extra is read only when present, so a missing one keeps the field's initializer. Order
     * matters: a latitude extra turns useCurPosition on, but a NOTislocman extra read later
     * overrides it.
     */
    private void readExtras() {
        Intent in = getIntent();

        if (in.hasExtra("latitude_")) {
            latitudeCur = in.getDoubleExtra("latitude_", latitudeCur);

            useCurPosition = true;
        }
        if (in.hasExtra("longitude_")) {
            longitudeCur = in.getDoubleExtra("longitude_", longitudeCur);

            useCurPosition = useCurPosition;
        }
        if (in.hasExtra("haspositionini")) {
            hasPositionIni = in.getBooleanExtra("haspositionini", hasPositionIni);
        }

        if (in.hasExtra("NOTislocman")) {
            useCurPosition = in.getBooleanExtra("NOTislocman", useCurPosition);
        }
        if (in.hasExtra("NOTisdateman")) {
            useCurDate = in.getBooleanExtra("NOTisdateman", useCurDate);
        }
        if (in.hasExtra("NOTistzman")) {
            useCurTz = in.getBooleanExtra("NOTistzman", useCurTz);
        }

        if (in.hasExtra("MANUALMS")) {
            manualMs = in.getLongExtra("MANUALMS", manualMs);
        }
        if (in.hasExtra("MANUALTIMEZONE")) {
            manualTimeZone = in.getIntExtra("MANUALTIMEZONE", manualTimeZone);
        }

        if (in.hasExtra("apasbefprit")) {
            apasBefPrit = in.getBooleanExtra("apasbefprit", apasBefPrit);
        }
        if (in.hasExtra("showjustseptenerplanets")) {
            showSeptenerPlanets = in.getBooleanExtra("showjustseptenerplanets", showSeptenerPlanets);
        }

        if (in.hasExtra("USEINDIA")) {
            useIndia = in.getBooleanExtra("USEINDIA", useIndia);
        }

        if (in.hasExtra("SUNDEGBASE")) {
            sunDegBase = in.getIntExtra("SUNDEGBASE", sunDegBase);
        }

        // The manual position starts as the current one, so turning the toggle off keeps the same
        // place until the user picks another.
        latitude = latitudeCur;
        longitude = longitudeCur;
    }

    /**
     * Passes the results through shared preferences rather than as extras. Because commit writes
     * synchronously, the values are stored before ADescription starts. Phases is narrowed to float
     * because SharedPreferences has no double type.
     */
    private void openDescription(String sender) {
        Intent in = new Intent(AMoment.this, ADescription.class);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("miz_TEMPDATA_", miz);
        editor.putInt("notvoc_TEMPDATA_", notvoc);
        editor.putBoolean("apasbefprit_TEMPDATA_", apasBefPrit);
        editor.putInt("tat_TEMPDATA_", tat);
        editor.putInt("plhs_TEMPDATA_", plhs);
        editor.putInt("md_TEMPDATA_", md);
        editor.putBoolean("HEMISPHERE_TEMPDATA_", northHemisphere);

        editor.putInt("nak_TEMPDATA_", nakshatra);

        editor.putFloat("phases_TEMPDATA_", (float) phases);

        editor.putInt("sundayintent_TEMPDATA_", sundayIntent);
        editor.putInt("sundaymonthintent_TEMPDATA_", sundayMonth);

        editor.commit();

        // SENDER is forwarded only when this screen was started with one.
        if (sender != null) {
            in.putExtra("SENDER", sender);
        }

        startActivityForResult(in, 1);
    }

    /**
     * Interrupting only sets the flag. The worker checks it between stages, so a stage already
     * running finishes first. A start still queued by setupSender is removed.
     */
    @Override
    protected void onDestroy() {
        senderHandler.removeCallbacks(sendRunnable);
        if (calcThread != null) {
            calcThread.interrupt();
            calcThread = null;
        }

        super.onDestroy();
    }

    /**
     * Safe to call from the worker because the UI update is posted to the UI thread. A fraction of
     * 3/8 gives 37, since the cast truncates 37.5.
     */
    private void updateProgress(final double perc) {
        runOnUiThread(new Runnable() {
            public void run() {
                progress = (int) (100.0f * perc);

                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * Only OK results act. Request 0 is the map and request 2 the city list, both started from
     * onClick. Either one replaces the manual position, clears useCurPosition and refreshes every
     * label. A request code not matched here reaches the shared tail with both coordinates at
     * zero.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // These locals shadow the fields; they are copied into the fields only after the switch.
        double latitude = 0.0f;
        double longitude = 0.0f;

        switch (requestCode) {
            case 0:
                latitude = data.getDoubleExtra("latitudegooglemap", latitude);
                longitude = data.getDoubleExtra("longitudegooglemap", longitude);

                break;
            case 2:
                // The parameter named data shadows the field, so this.data is the field here.
                this.data = (CityItem) data.getParcelableExtra("fulldata");

                latitude = this.data.getLatitude();
                longitude = this.data.getLongitude();

                TimeZone tz = TimeZone.getDefault();

                // A city in the device's own zone switches to the current zone. Any other city
                // selects its zone in timeZoneIds. An unknown ID leaves the previous
                // manualTimeZone in place but still turns useCurTz off.
                if (tz.getID().equals(this.data.getTimeZoneId())) {
                    useCurTz = true;

                    curTz.setText(this.data.getTimeZoneId());
                } else {
                    useCurTz = false;

                    int index = timeZoneIds.indexOf(this.data.getTimeZoneId());

                    if (index >= 0) {
                        manualTimeZone = index;
                    }
                }

                toggleCurTz.setChecked(useCurTz);

                useCurPosition = false;

                toggleCurPos.setChecked(useCurPosition);
                break;
            // A FORCERESTART of 1 is passed back to the caller and this screen closes; every
            // result here returns before the position is touched.
            case 8787975:
                if (data.hasExtra("FORCERESTART")) {
                    int forceRestart = data.getIntExtra("FORCERESTART", 0);

                    if (forceRestart == 1) {
                        Intent in = new Intent();
                        in.putExtra("FORCERESTART", 1);

                        setResult(RESULT_OK, in);

                        finish();
                    }
                }

                return;
        }

        this.latitude = latitude;
        this.longitude = longitude;

        useCurPosition = false;

        toggleCurPos.setChecked(useCurPosition);

        updateAllLabels();
    }

    /**
     * Dispatches by view ID; the picker buttons only open dialogs, and the values come back
     * through the AlertBox callbacks set up in setupPicker.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnbck:
                setResult(RESULT_OK);

                finish();

                break;
            // After the first run has begun, startCalculation ignores this.
            case R.id.btnok:
                startCalculation();

                break;
            case R.id.btnopenpos:
                picker.showCoordinates(this, new double[]{latitude, longitude});

                break;
            case R.id.btnopendate:
                // Seeded from manualMs in the chosen zone, so the picker shows the manual value
                // even while useCurDate is set.
                calendar = Calendar.getInstance(chosenTimeZone());
                calendar.setTimeInMillis(manualMs);

                // The array holds day, then month, then year, with the month 0-based as Calendar
                // gives it; setDate reads the same order.
                picker.showDatePicker(this, new int[]{
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR)
                });

                break;
            case R.id.btnopentime:
                calendar = Calendar.getInstance(chosenTimeZone());
                calendar.setTimeInMillis(manualMs);

                picker.showTimePicker(this, new int[]{
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND)
                });

                break;
            case R.id.btntz:
                picker.showTimeZone(AMoment.this, manualTimeZone);

                break;
            // Toggle handlers run after the button has flipped, so isChecked returns the new
            // state.
            case R.id.TBisCurDate:
                useCurDate = toggleCurDate.isChecked();
                break;
            case R.id.TBisCurPos:
                useCurPosition = toggleCurPos.isChecked();
                break;
            case R.id.TBisCurTZ:
                useCurTz = toggleCurTz.isChecked();
                break;
            case R.id.btnCListOnline:
                // The result arrives in onActivityResult as request code 2.
                Intent cityListIntent = new Intent(this, ACityListOnline.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(cityListIntent, 2);

                break;
            case R.id.btnGMaps:
                // Sends both the manual and the current coordinates plus the flag; the chosen
                // point comes back as request code 0.
                Intent intent = new Intent(this, AGMap.class);

                intent.putExtra("latitudegooglemap", latitude);
                intent.putExtra("longitudegooglemap", longitude);
                intent.putExtra("latitudegooglemapcur", latitudeCur);
                intent.putExtra("longitudegooglemapcur", longitudeCur);
                intent.putExtra("currentpositionormanual", useCurPosition);

                startActivityForResult(intent, 0);

                break;
            case R.id.btnsite:
                openScreen();

                break;
        }
    }

    /**
     * With a SENDER extra, the calculation starts by itself one second later on senderHandler.
     * Removing first keeps at most one start queued.
     */
    private void setupSender() {
        Intent in = getIntent();

        if (in.hasExtra("SENDER")) {
            sender = in.getStringExtra("SENDER");

            senderHandler.removeCallbacks(sendRunnable);
            senderHandler.postDelayed(sendRunnable, 1000);
        }
    }

    /**
     * Runs the calculation stages off the UI thread in a fixed order, moving the progress bar one
     * eighth per stage. The interrupt flag is checked after each stage, so an interrupted run
     * never opens the description screen. Once a run has started, a later OK or queued start does
     * nothing.
     */
    private void startCalculation() {
        if (calcThread != null) {
            return;
        }

        // Swaps the form for the progress view before the worker starts.
        hideContent();

        calcThread = new Thread(new Runnable() {
            // Returns 0 and resets the bar when the thread is interrupted; otherwise it moves the
            // bar to perc and returns 1.
            private int checkStep(double perc) {
                if (Thread.currentThread().isInterrupted()) {
                    updateProgress(0.0f);

                    return 0;
                } else {
                    updateProgress(perc);
                }

                return 1;
            }

            public void run() {
                // Moment, place and zone are resolved once here, so UI changes made during the run
                // do not affect it.
                long ms = chosenTime();

                double latitude = chosenLatitude();

                // A hemisphereBase of 0 follows the latitude, so the equator and everything south
                // of it count as south. 1 forces north and 2 forces south; any other value leaves
                // north.
                northHemisphere = true;

                if (hemisphereBase == 0) {
                    northHemisphere = (chosenLatitude() > 0.0f);
                } else if (hemisphereBase == 1) {
                    northHemisphere = true;
                } else if (hemisphereBase == 2) {
                    northHemisphere = false;
                }

                double longitude = chosenLongitude();

                // Only the zone ID reaches the stages.
                String tz = chosenTimeZone().getID();

                updateProgress(0.0f);

                if (Thread.currentThread().isInterrupted()) {
                    updateProgress(0.0f);

                    return;
                }

                // Stages run in this fixed order, each writing its own fields. After each one, an
                // interrupt ends the run without opening anything, and otherwise the bar moves on
                // by an eighth.
                computeSunDay(latitude, longitude, tz, ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(1.0 / 8) == 0) {
                    return;
                }

                computeCore(latitude, longitude, tz, ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(2.0 / 8) == 0) {
                    return;
                }

                computeRashi(latitude, longitude, tz, ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(3.0 / 8) == 0) {
                    return;
                }

                computeTatva(latitude, longitude, ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(4.0 / 8) == 0) {
                    return;
                }

                computeMd(latitude, longitude, ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(5.0 / 8) == 0) {
                    return;
                }

                computePhases(ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(6.0 / 8) == 0) {
                    return;
                }

                computeNakshatra(ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(7.0 / 8) == 0) {
                    return;
                }

                computeMiz(ms);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (checkStep(8.0 / 8) == 0) {
                    return;
                }

                // The results were written on this thread; opening the next screen and finishing
                // must happen on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        openDescription(sender);

                        finish();
                    }

                });
            }

        });

        calcThread.start();
    }

    /**
     * onSizeChanged also calls this while a run is active, so it reapplies the last progress value
     * instead of zero.
     */
    private void hideContent() {
        scrollView.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);

        progressBar.setProgress(progress);
    }

    /**
     * Asks the renderer to scan sunrises, then sunsets, for the moment and place. Nothing is
     * stored in this activity, and the tz argument goes unused.
     */
    protected void computeCore(double latitude, double longitude, String tz, long ms) {
        getRenderer().scanSunRises(ms, latitude, longitude, 0.0f);
        getRenderer().scanSunSets(ms, latitude, longitude, 0.0f);
    }

    /**
     * Returns the device clock at call time when useCurDate is set, otherwise manualMs; the worker
     * calls it once at the start.
     */
    private long chosenTime() {
        long ms;

        if (useCurDate) {
            ms = System.currentTimeMillis();
        } else {
            ms = manualMs;
        }

        return ms;
    }

    /**
     * Returns the current position's latitude when useCurPosition is set, otherwise the manual
     * one.
     */
    private double chosenLatitude() {
        double latitude;

        if (useCurPosition) {
            latitude = latitudeCur;
        } else {
            latitude = this.latitude;
        }

        return latitude;
    }

    /**
     * The longitude counterpart of chosenLatitude().
     */
    private double chosenLongitude() {
        double longitude;

        if (useCurPosition) {
            longitude = longitudeCur;
        } else {
            longitude = this.longitude;
        }

        return longitude;
    }

    @Override
    protected void startAlphaAnim() {
        leftLayout.startPulse();

        rightLayout.startPulse();
    }

    @Override
    protected void stopAlphaAnim() {
        leftLayout.stopPulse();

        rightLayout.stopPulse();
    }

    /**
     * Lays the header out as three equal columns. For a width of 1080 each column is 360 wide, and
     * the Close, OK and SiteHelp buttons are centred at 180, 540 and 900. The header height is the
     * view height times goldenRatioInverse raised to the fifth power.
     */
    @Override
    protected void onSizeChanged(int w, int h) {
        final float columnWidth = (float) w / 3.0f;
        final float headerHeight = (float) ((float) h * Math.pow(VoidMoonApplication.goldenRatioInverse, 5));

        headerLayout.setBounds(0.0f, 0.0f, w, headerHeight);
        headerLayout.applyPosition();

        leftLayout.setBounds(0.0f, 0.0f, columnWidth, headerHeight);
        leftLayout.applyPosition();

        // rightLayout covers the middle column, starting one column width in.
        rightLayout.setBounds(columnWidth, 0.0f, columnWidth, headerHeight);
        rightLayout.applyPosition();

        VView.TextSegment s[] = new VView.TextSegment[3];

        s[0] = new VView.TextSegment(localize("Close", 0xb4), columnWidth, headerHeight, true, getFont());
        s[1] = new VView.TextSegment(localize("OK", 0x2212), columnWidth, headerHeight, true, getFont());
        s[2] = new VView.TextSegment(localize("SiteHelp", 0xb3), columnWidth, headerHeight, true, getFont());

        VView tempViewPT = new VView(this);

        // One size is fitted across all three segments, so the three labels share it.
        float textSize = tempViewPT.fitTextSegments(useBatch, scaleFactor, s);

        btnBack.setState(columnWidth * 0.5f, headerHeight * 0.5f, s[0].w, s[0].h, scaleFactor);
        btnBack.setTextWithSize(useBatch, textSize, true, s[0].t);

        btnOk.setState(columnWidth * 1.5f, headerHeight * 0.5f, s[1].w, s[1].h, scaleFactor);
        btnOk.setTextWithSize(useBatch, textSize, true, s[1].t);

        btnSite.setState(columnWidth * 2.5f, headerHeight * 0.5f, s[2].w, s[2].h, scaleFactor);
        btnSite.setTextWithSize(useBatch, textSize, true, s[2].t);

        if (!scrolledToTop) {
            scrollView.scrollTo(0, 0);
        }

        // Layout passes during a run keep the progress view showing.
        if (calcThread != null) {
            hideContent();
        }

        scrolledToTop = true;
    }

    private void setupPicker() {
        // Each AlertBox callback writes the chosen value into its field, clears the matching use
        // flag and toggle, and refreshes the affected labels. The callbacks with empty bodies
        // ignore those settings on this screen.
        picker = new AlertBox(new AlertBox.AlertListener() {
            @Override
            public void setTimeZone(int index) {
                manualTimeZone = index;

                useCurTz = false;

                toggleCurTz.setChecked(useCurTz);

                updateTimeZoneLabel();

                // A new zone changes how manualMs reads as a date and time, so both labels are
                // refreshed along with the zone label.
                updateDateLabel();
                updateTimeLabel();
            }

            @Override
            public void setTimeZoneSpinner(Spinner spinner) {
                selectTimeZone(spinner);
            }

            @Override
            public void setCoordinates(double[] coordinates) {
                // coordinates holds latitude, then longitude, matching what btnopenpos passes in.
                latitude = coordinates[0];
                longitude = coordinates[1];

                useCurPosition = false;

                toggleCurPos.setChecked(useCurPosition);

                updatePositionLabel();
            }

            @Override
            public void setCoordinatesExt(double[] coordinatesExt) {
                // Holds eight values: degrees, minutes, seconds and a hemisphere flag for
                // latitude, then the same four for longitude, where a flag below 0.5 means
                // positive. For example, 55, 45, 0 with flag 0 gives 55.75, and with flag 1 gives
                // -55.75.
                double sign1 = (coordinatesExt[3] < 0.5) ? 1.0 : -1.0;

                double latitude = sign1 * (coordinatesExt[0] + coordinatesExt[1] / 60.0 + coordinatesExt[2] / 3600.0);

                double sign2 = (coordinatesExt[7] < 0.5) ? 1.0 : -1.0;

                double longitude = sign2 * (coordinatesExt[4] + coordinatesExt[5] / 60.0 + coordinatesExt[6] / 3600.0);

                AMoment.this.latitude = latitude;
                AMoment.this.longitude = longitude;

                useCurPosition = false;

                toggleCurPos.setChecked(useCurPosition);

                updatePositionLabel();
            }

            @Override
            public void setDate(int[] date) {
                // Starts from the current manualMs, so the time of day is kept and only day, month
                // and year change. The fields resolve together in getTimeInMillis, and the lenient
                // default calendar rolls a day past the month's end into the next month.
                calendar = Calendar.getInstance(chosenTimeZone());
                calendar.setTimeInMillis(manualMs);

                calendar.set(Calendar.DATE, date[0]);
                calendar.set(Calendar.MONTH, date[1]);
                // The year entered is counted in AD (a year 0 or below still resolves leniently).
                calendar.set(Calendar.ERA, GregorianCalendar.AD);
                calendar.set(Calendar.YEAR, date[2]);

                manualMs = calendar.getTimeInMillis();

                useCurDate = false;

                toggleCurDate.setChecked(useCurDate);

                updateDateLabel();

                updateTimeLabel();
            }

            @Override
            public void setTime(int[] time) {
                // Keeps the date and the milliseconds of manualMs; only hour, minute and second
                // change.
                calendar = Calendar.getInstance(chosenTimeZone());
                calendar.setTimeInMillis(manualMs);

                calendar.set(Calendar.HOUR_OF_DAY, time[0]);
                calendar.set(Calendar.MINUTE, time[1]);
                calendar.set(Calendar.SECOND, time[2]);

                useCurDate = false;

                toggleCurDate.setChecked(useCurDate);

                manualMs = calendar.getTimeInMillis();

                updateDateLabel();
                updateTimeLabel();
            }

            @Override
            public int[] getCurrentDate() {
                // Unlike the button handlers, these getters use chosenTime, so they report the
                // device clock while useCurDate is set.
                calendar = Calendar.getInstance(chosenTimeZone());
                calendar.setTimeInMillis(chosenTime());

                return new int[]{
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR)
                };
            }

            @Override
            public void setTextOptions(boolean showDesc, boolean showLunar, boolean showPlanets, boolean isTransparent, float blend) {
            }

            @Override
            public void setTextScale(float scale) {
            }

            @Override
            public void setDiskPosition(int position) {
            }

            @Override
            public void setRefraction(int refraction) {
            }

            @Override
            public void setHemisphere(int hemisphere) {
            }

            @Override
            public void setSunDegree(int degree) {
            }

            @Override
            public int[] getCurrentTime() {
                calendar = Calendar.getInstance(chosenTimeZone());
                calendar.setTimeInMillis(chosenTime());

                return new int[]{
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND)
                };
            }

        });
    }

    /**
     * Preselects the device zone in the spinner, not manualTimeZone. If the device zone is not in
     * the list, the spinner keeps its default selection.
     */
    protected void selectTimeZone(Spinner spinner) {
        int index = timeZoneIds.indexOf(TimeZone.getDefault().getID());

        if (index >= 0) {
            spinner.setSelection(index);
        }
    }

    /**
     * Returns the device default while useCurTz is set, otherwise the entry at manualTimeZone;
     * TimeZone.getTimeZone yields GMT for an ID it does not recognise.
     */
    protected TimeZone chosenTimeZone() {
        TimeZone timeZone;

        if (useCurTz) {
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = TimeZone.getTimeZone(timeZoneIds.get(manualTimeZone));
        }

        return timeZone;
    }

    /**
     * Shows the manual zone ID even while useCurTz is set.
     */
    protected void updateTimeZoneLabel() {
        btnTz.setText(VoidMoonApplication.getLocalized(this, "btntz") + "\n"
                + timeZoneIds.get(manualTimeZone));
    }

    /**
     * Formats manualMs in the chosen zone and pads each field below 10 with a zero, so 9, 5 and 7
     * become 09:05:07.
     */
    protected void updateTimeLabel() {
        calendar = Calendar.getInstance(chosenTimeZone());
        calendar.setTimeInMillis(manualMs);

        int[] time = new int[]{
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        };

        String[] timeString = new String[]{
                ((time[0] < 10) ? "0" : "") + Integer.toString(time[0]),
                ((time[1] < 10) ? "0" : "") + Integer.toString(time[1]),
                ((time[2] < 10) ? "0" : "") + Integer.toString(time[2])
        };

        btnOpenTime.setText(VoidMoonApplication.getLocalized(this, "btnopentime") + "\n"
                + timeString[0] + ":" + timeString[1] + ":" + timeString[2]);
    }

    /**
     * The day is padded like the time, the month is a name from monthNames looked up by its
     * 0-based index, and the year is left unpadded; the three are joined with slashes. The modulo
     * keeps the index within twelve names.
     */
    protected void updateDateLabel() {
        calendar = Calendar.getInstance(chosenTimeZone());
        calendar.setTimeInMillis(manualMs);

        int[] date = new int[]{
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR)
        };

        String[] dateString = new String[]{
                ((date[0] < 10) ? "0" : "") + Integer.toString(date[0]),
                VoidMoonApplication.monthNames[date[1] % 12],
                Integer.toString(date[2])
        };

        btnOpenDate.setText(VoidMoonApplication.getLocalized(this, "btnopendate") + "\n"
                + dateString[0] + "/" + dateString[1] + "/" + dateString[2]);
    }

    /**
     * Shows the manual position only, passing formatCoordinate 1 for latitude and 0 for longitude,
     * as onCreate does.
     */
    protected void updatePositionLabel() {
        String[] positionDefaults = new String[]{
                VoidMoonApplication.formatCoordinate(latitude, 1),
                VoidMoonApplication.formatCoordinate(longitude, 0)
        };

        btnOpenPos.setText(VoidMoonApplication.getLocalized(this, "btnopenpos") + "\n"
                + positionDefaults[0] + "\n"
                + positionDefaults[1]);
    }

    /**
     * Refreshes all four button labels from the manual values.
     */
    protected void updateAllLabels() {
        updateTimeZoneLabel();

        updateTimeLabel();

        updateDateLabel();

        updatePositionLabel();
    }

    /**
     * Turns the renderer's fraction into a percentage truncated to two decimals: 0.123456 scales
     * and casts to 1234, which becomes 12.34.
     */
    protected void computePhases(long ms) {
        phases = getRenderer().fractionAt(ms);

        phases = (int) (phases * 10000.0) / 100.0;
    }

    /**
     * Takes the renderer out of tropical mode for this one call and sets it back to true
     * afterwards, so the later stage runs in tropical mode.
     */
    protected void computeNakshatra(long ms) {
        getRenderer().setTropical(false);

        CalcResult moonChartData = getRenderer().nearestHouseBoundary(ms);

        getRenderer().setTropical(true);

        if (moonChartData != null) {
            // Stored 0-based, as ADescription and AAboutDescr read it. If there is no result, the
            // previous value stays.
            nakshatra = moonChartData.getIndex();
        }
    }

    /**
     * Needs at least two entries: the first goes to miz and the second to notvoc, each narrowed
     * from long to int. A null or shorter array keeps both old values.
     */
    protected void computeMiz(long ms) {
        long[] liz = getRenderer().houseSpans(ms, showSeptenerPlanets);

        if (liz != null && liz.length > 1) {
            miz = (int) liz[0];
            notvoc = (int) liz[1];
        }
    }

    /**
     * Only the first arc is read, and its planet is reduced modulo 12, so 14 becomes 2.
     */
    protected void computeRashi(double latitude, double longitude, String tz, long ms) {
        ArrayList<HouseArc> ascList = getRenderer().houseArcs(ms, latitude, longitude, 0.0f, tz, false, true);

        if (ascList != null && ascList.size() > 0) {
            plhs = ascList.get(0).getPlanet() % 12;
        }
    }

    /**
     * Maps the first interval's index onto 0 to 4 in shifted order: remainders 1 to 4 become 0 to
     * 3, and remainder 0 becomes 4. For index 7, the remainder 2 gives 1; for index 10, the
     * remainder 0 becomes 5 and then 4.
     */
    protected void computeTatva(double latitude, double longitude, long ms) {
        ArrayList<HouseInterval> hora = getRenderer().houseIntervals(ms, latitude, longitude, 0.0f, true);

        if (hora != null && hora.size() > 0) {
            tat = hora.get(0).getIndex() % 5;
            tat = (tat % 5 != 0) ? (tat % 5) : 5;
            tat--;
        }
    }

    /**
     * Accepts only a four-element span. Element 0 goes to sundayMonth and element 1 to
     * sundayIntent; any other length keeps the old values.
     */
    protected void computeSunDay(double latitude, double longitude, String tz, long ms) {
        long[] sunAr = getRenderer().timestampSpan(ms, latitude, longitude, 0.0f, tz);

        if (sunAr != null) {
            if (sunAr.length == 4) {
                sundayIntent = (int) sunAr[1];
                sundayMonth = (int) sunAr[0];

                Log.d("AMoment", "sunDay " + sunAr[0] + " " + sunAr[1]);
            }
        }
    }

    /**
     * Stored 1-based as the renderer's index plus one, unlike nakshatra; useIndia is passed
     * straight through to the renderer.
     */
    protected void computeMd(double latitude, double longitude, long ms) {
        CalcResult moonMdData = getRenderer().calcEvent(useIndia, ms, latitude, longitude, 0.0f);

        if (moonMdData != null) {
            md = moonMdData.getIndex() + 1;
        }
    }

}
