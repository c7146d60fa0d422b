/*
 * Lets the user pick a location on a Google map and hands it back to the activity that launched
 * this one. onCreate reads the current and previously selected coordinates from the launching
 * intent, adds a map fragment and requests the map asynchronously. When onMapReady fires, setupMap
 * centres the camera and places a red marker at the current position and a green marker at the
 * selected one. Every later camera change moves the selection, and the green marker, to the map
 * centre. Save returns that point as result extras, back cancels, and a one-shot pre-draw listener
 * lays out the header once the window size is known.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("NewApi")
public class AGMap extends FragmentActivity
        implements View.OnClickListener,
        GoogleMap.OnCameraChangeListener,
        OnMapReadyCallback {

    private float scaleFactor = 1;
    private Intent intent;
    /**
     * True from the moment attachPreDrawListener registers a listener until that listener has laid
     * out the views. onResume attaches a new listener only while this is false.
     */
    private boolean listenerAttached;
    private int width;
    private int height;

    /**
     * Holds the device position passed in by the caller and never changes after onCreate.
     * selectedLatLng starts at the caller's selected point and is replaced on every camera change.
     */
    private LatLng currentLatLng = null;
    private LatLng selectedLatLng = null;
    private GoogleMapOptions mapOptions = new GoogleMapOptions();

    private VView backButton, saveButton, siteButton;
    private VRelativeLayout header;
    private GoogleMap map;
    private MarkerOptions currentMarkerOptions, selectedMarkerOptions;
    private Marker selectedMarker;
    private SharedPreferences prefs;
    private Tracker tracker;
    private View decorView;
    private View contentView;
    private Window window;

    /**
     * Zero defaults apply when the intent lacks an extra, so missing latitude and longitude extras
     * give the point 0,0.
     */
    private double selectedLatitude = 0;
    private double selectedLongitude = 0;
    private double currentLatitude = 0;
    private double currentLongitude = 0;
    /**
     * Chooses which point the camera starts on: true centres on currentLatLng, false on
     * selectedLatLng.
     */
    private boolean useCurrentPosition = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        intent = getIntent();

        // Each extra is read only when its key is present, so an absent key keeps the field
        // default above rather than the getter's fallback.
        if (intent.hasExtra("latitudegooglemap"))
            selectedLatitude = intent.getDoubleExtra("latitudegooglemap", 0);

        if (intent.hasExtra("longitudegooglemap"))
            selectedLongitude = intent.getDoubleExtra("longitudegooglemap", 0);

        if (intent.hasExtra("latitudegooglemapcur"))
            currentLatitude = intent.getDoubleExtra("latitudegooglemapcur", 0);

        if (intent.hasExtra("longitudegooglemapcur"))
            currentLongitude = intent.getDoubleExtra("longitudegooglemapcur", 0);

        if (intent.hasExtra("currentpositionormanual"))
            useCurrentPosition = intent.getBooleanExtra("currentpositionormanual", true);


        currentLatLng = new LatLng(currentLatitude, currentLongitude);
        selectedLatLng = new LatLng(selectedLatitude, selectedLongitude);

        prefs = VoidMoonApplication.getPrefs(this);
        scaleFactor = prefs.getFloat("SCALEFACTOR", scaleFactor);

        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.agmap);

        final FrameLayout mapContainerLL = (FrameLayout) this.findViewById(R.id.mapContainer);


        // The map fragment is created here and placed inside the mapContainer frame rather than
        // declared in the layout.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SupportMapFragment mapFrag = new SupportMapFragment();
        ft.add(mapContainerLL.getId(), mapFrag);
        ft.commit();
        try {

            // An initialization failure is only printed, and setup carries on to the async map
            // request.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady is called back later, so map stays null until then and setupMap does nothing
        // without it.
        mapFrag.getMapAsync(this);

        header = (VRelativeLayout) findViewById(R.id.llheader);
        header.setBackgroundColor(Color.BLACK);
        backButton = (VView) findViewById(R.id.btnbck);
        backButton.setTypeface(VoidMoonApplication.symbolTypeface);
        backButton.setTextColor(Color.WHITE);

        saveButton = (VView) findViewById(R.id.btnsave);
        saveButton.setTypeface(VoidMoonApplication.symbolTypeface);
        saveButton.setTextColor(Color.WHITE);

        siteButton = (VView) findViewById(R.id.btnsite);
        siteButton.setTypeface(VoidMoonApplication.symbolTypeface);
        siteButton.setTextColor(Color.WHITE);


        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        siteButton.setOnClickListener(this);

        initTracker();
        // The header needs real window dimensions, which are known only at the first draw, so
        // layout is deferred to a pre-draw listener.
        attachPreDrawListener();
    }

    private void initTracker() {
        tracker = ((VoidMoonApplication) this.getApplication()).getTracker();

    }

    private void sendScreenView() {
        tracker.setScreenName(getClass().getName() + "");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View view) {
        // Only the save branch fills and returns this intent; back returns RESULT_CANCELED without
        // data.
        final Intent data = new Intent();
        switch (view.getId()) {
            case R.id.btnbck:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btnsite:
                openSite();
                break;
            case R.id.btnsave:
                // Returns whatever selectedLatLng holds now. That is the camera centre after any
                // camera move, otherwise the coordinates from the launching intent, under the same
                // extra keys onCreate reads.
                data.putExtra("latitudegooglemap", selectedLatLng.latitude);
                data.putExtra("longitudegooglemap", selectedLatLng.longitude);
                setResult(RESULT_OK, data);
                finish();

                break;
        }
    }

    private void openSite() {
        NewsLoader.openHelp(this, this.getClass());
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setupMap();
    }

    private void setupMap() {
        if (map != null) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.isMyLocationEnabled();
            mapOptions.mapType(GoogleMap.MAP_TYPE_SATELLITE)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false);

            // Zoom level 12 on either the current or the selected point, as useCurrentPosition
            // decides.
            map.moveCamera((CameraUpdateFactory.newLatLngZoom(useCurrentPosition ? currentLatLng : selectedLatLng, 12)));
            // From here on, each camera movement reports to onCameraChange, which drives the
            // selection.
            map.setOnCameraChangeListener(this);


            currentMarkerOptions = new MarkerOptions();
            selectedMarkerOptions = new MarkerOptions();


            currentMarkerOptions
                    .position(currentLatLng)

                    .title(VoidMoonApplication.getLocalized(this, "youarehere"))
                    .snippet(VoidMoonApplication.getLocalized(this, "thisisdef"))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

            selectedMarkerOptions
                    .position(selectedLatLng)
                    .title(VoidMoonApplication.getLocalized(this, "thisisnewloc"))
                    .snippet(VoidMoonApplication.getLocalized(this, "press2save"))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            // The red marker is not kept because it never moves. The green marker's handle is kept
            // so onCameraChange can reposition it.
            map.addMarker(currentMarkerOptions);
            selectedMarker = map.addMarker(selectedMarkerOptions);
        }
    }

    // Places the header and its three buttons once the window size is known.
    protected void layoutViews(int width, int height) {
        // Each button gets one third of the width: with a width of 1080, buttonWidth is 360 and the x
        // values are 180, 540 and 900. The header height scales the window height by goldenRatioInverse to
        // the fourth power.
        float buttonWidth = width / 3F, headerHeight = (float) (height * Math.pow(VoidMoonApplication.goldenRatioInverse, 4));
        header.setBounds(0, 0, width, headerHeight);
        header.applyPosition();
        backButton.setFrame(buttonWidth / 2F, headerHeight / 2F, buttonWidth, headerHeight);
        saveButton.setFrame(1.5F * buttonWidth, headerHeight / 2F, buttonWidth, headerHeight);
        siteButton.setFrame(2.5F * buttonWidth, headerHeight / 2F, buttonWidth, headerHeight);
        backButton.setTextOpt(true, VoidMoonApplication.codePointToString(180));
        saveButton.setTextOpt(true, VoidMoonApplication.codePointToString(166));
        siteButton.setTextOpt(true, VoidMoonApplication.codePointToString(179));

    }

    @Override
    protected void onResume() {
        super.onResume();
        sendScreenView();
        if (!listenerAttached)
            attachPreDrawListener();
    }

    /**
     * The listener is registered on the content view's tree observer, and the width and height it
     * computes come from the decor view.
     */
    private void attachPreDrawListener() {
        window = getWindow();
        decorView = window.getDecorView();
        contentView = decorView.findViewById(android.R.id.content);
        ViewTreeObserver observer = contentView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        Rect frame = new Rect();
                        // The visible display frame's left and top offsets are subtracted. For
                        // example, a decor view 1920 high with the frame starting at top 63 gives
                        // a height of 1857.
                        window.getDecorView().getWindowVisibleDisplayFrame(frame);
                        width = window.getDecorView().getWidth() - frame.left;
                        height = window.getDecorView().getHeight() - frame.top;
                        layoutViews(width, height);
                        // Clearing the flag lets a later onResume schedule another layout pass.
                        listenerAttached = false;
                    } finally {
                        // Removal sits in finally, so the listener runs once per attachment even
                        // if layoutViews throws.
                        contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // Returning true lets the current draw pass go ahead.
                    return true;
                }
            });
        }
        // Marks a listener as scheduled so onResume does not add a second one before the first has
        // run.
        listenerAttached = true;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The camera target is the point at the map centre, so panning the map is how the user
        // chooses a location, and the green marker follows it.
        selectedLatLng = cameraPosition.target;
        selectedMarker.setPosition(selectedLatLng);

    }
}
