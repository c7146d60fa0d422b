/*
 * Settings screen that loads stored preferences into fields, shows them on its controls, lets the
 * user change them and writes them back on Save. onCreate binds and localizes the views, then runs
 * loadSettings, updateControls, the location setup and initPickers in that order. Clicks reach
 * onClick, which copies toggle states into fields, while picker results return through the
 * AlertBox listener and update manualLocation, displayLocation or the base indices together with
 * their labels. Save runs readControls and savePreferences and finishes with RESULT_OK; Back
 * finishes with RESULT_CANCELED. A Timer running between onStart and onStop repaints the current
 * coordinates every five seconds.
 */
package ru.ps.voidmoon;

import ru.ps.vm.AlertBox;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import ru.ps.data.model.CityItem;

/**
 * One listener serves every control: each view is registered with this activity and onClick
 * dispatches on the view id, while sound toggles built for the two dialogs are recognized by a tag
 * instead. Most settings live in plain fields between loadSettings and savePreferences, so a state
 * changed by a click is lost unless Save runs before the activity finishes.
 */
public class APreferences extends BaseActivity implements View.OnClickListener, LocationReceiver {

	/**
	 * Shared by every instance because it is static. onCreate resets its time zone to the device
	 * default each time, and it formats the current-date text as day, full English month name and
	 * four-digit year.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);

	/**
	 * Time zone IDs from the tz_ar resource array. timeZoneIndex selects one entry, so a stored
	 * index must stay below this list's size for updateTimeZoneLabel and currentTimeZone to work.
	 */
	private ArrayList<String> timeZoneIds = new ArrayList<String>();
	/**
	 * The next four lists are filled in onCreate and read by position: sunDegreeBase picks one of
	 * four twilight names, diskPosBase one of two disk names, hemisphereBase one of three
	 * hemisphere names and refractionBase one of two answers. An index outside a list's size makes
	 * get throw IndexOutOfBoundsException in the matching update*Label method.
	 */
	private List<String> twilightNames = new ArrayList<String>();
	private List<String> diskNames = new ArrayList<String>();
	private List<String> hemiNames = new ArrayList<String>();
	private List<String> refractionNames = new ArrayList<String>();
	/**
	 * Lets onSizeChanged scroll to the top only on its first call, so later size changes keep the
	 * user's scroll position.
	 */
	private boolean scrollInitialized = false;
	/**
	 * Permission is granted at install below API level 23, so the flag starts true there; on newer
	 * levels it starts false until checkLocationPermissions or onRequestPermissionsResult sets it.
	 */
	private boolean hasLocationPermission = (Build.VERSION.SDK_INT >= 23 ? false : true);

	/**
	 * Starts true and is never set to false in this class, so every Save puts FORCERESTART into
	 * the result; the toggles that set it again leave it unchanged.
	 */
	private boolean needsRefresh = true;
	/**
	 * Per-index on or off flags for planet-hour sounds, stored as 1 or 0. The list stays empty
	 * until showPlanetSoundDialog fills it with planetCount entries. The backup holds a copy taken
	 * when the dialog opens, so No or Back can restore it. planetConfirmed turns true on Yes,
	 * after which reopening keeps the in-memory values instead of reloading them from prefs.
	 */
	private ArrayList<Integer> planetSounds;
	private ArrayList<Integer> planetSoundsBackup;
	private ArrayList<ToggleButton> planetToggles;
	private boolean planetConfirmed;
	/**
	 * Number of planet sound toggles; the dialog loop, the PLANETSOUND prefs keys and
	 * savePreferences all iterate this many entries.
	 */
	private final int planetCount = 14;
	/**
	 * Tattva counterparts of the planet sound state, with the same snapshot and confirmation
	 * rules; their loops use a fixed count of 48 entries instead of a field.
	 */
	private ArrayList<Integer> tatSounds;
	private ArrayList<Integer> tatSoundsBackup;
	private ArrayList<ToggleButton> tatToggles;
	private boolean tatConfirmed;
	/**
	 * Kept as fields so the dialogs outlive the methods that build them; each opening replaces the
	 * previous instance.
	 */
	private AlertDialog planetSoundDialog, tatSoundDialog;

	/**
	 * Order matters here: the name and sound lists are built first, the window feature is
	 * requested before any content is set, views are looked up and localized, listeners are
	 * attached, and only then are settings loaded and shown. Location setup follows the permission
	 * check because initLocation and requestLocationUpdates read hasLocationPermission, and
	 * initPickers must run before any click that uses pickerDialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These lists are recreated empty on every onCreate, so a Save made without opening a
		// sound dialog writes no sound keys at all.
		planetSounds = new ArrayList<Integer>();
		planetSoundsBackup = new ArrayList<Integer>();
		planetToggles = new ArrayList<ToggleButton>();
		planetConfirmed = false;
		tatSounds = new ArrayList<Integer>();
		tatSoundsBackup = new ArrayList<Integer>();
		tatToggles = new ArrayList<ToggleButton>();
		tatConfirmed = false;

		scrollInitialized = false;
		timeZoneIds = VoidMoonApplication.listOf(getResources().getStringArray(R.array.tz_ar));
		// The code point is turned into a one-character string and appended after each twilight
		// angle in the names below.
		String degreeSign = VoidMoonApplication.codePointToString(176);
		twilightNames = Arrays.asList(VoidMoonApplication.getLocalized(this, "defaulttwilight")+" ~0"+degreeSign,
				VoidMoonApplication.getLocalized(this, "civiltwilight")+" ~6"+degreeSign,
				VoidMoonApplication.getLocalized(this, "nauticaltwilight")+" ~12"+degreeSign,
				VoidMoonApplication.getLocalized(this, "Astrotwilight")+" ~18"+degreeSign);
		diskNames = Arrays.asList(VoidMoonApplication.getLocalized(this, "diskcenter"), VoidMoonApplication.getLocalized(this, "diskbottom"));
		hemiNames = Arrays.asList(VoidMoonApplication.getLocalized(this, "autoHemi"), VoidMoonApplication.getLocalized(this, "NorthHemi"), VoidMoonApplication.getLocalized(this, "SouthHemi"));
		// This list is indexed by refractionBase: 0 shows NO, 1 shows YES. loadSettings
		// defaults to 1.
		refractionNames = Arrays.asList(VoidMoonApplication.getLocalized(this, "NO"), VoidMoonApplication.getLocalized(this, "YES"));
		// Placeholder until a city list returns a real item through onActivityResult with request
		// code 2.
		fullData=new CityItem();

		// Android only accepts requestWindowFeature before content is added, so this call has to
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.apreferences);

		// The base class is initialized after the layout is set; from here on the code uses
		// inherited members such as getFont, prefs and scaleFactor.
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen opens, even though widgetTimeEdit is an
		// editable field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// formatCoordinate takes entry 0 of these arrays for a positive value and entry 1
		// otherwise, so each array needs at least two entries.
		ewNames = getResources().getStringArray(R.array.ew_ar);
		nsNames = getResources().getStringArray(R.array.ns_ar);

		scrollView = (ScrollView) findViewById(R.id.scrollView1);

		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);

		// The left and right header layouts are built in code and have no size until onSizeChanged
		// sets their bounds. Each is inserted at index 0, so the right one ends up before the left
		// one and both precede the children from the layout file.
		headerLeftLayout = new VRelativeLayout(this);
		backButton = (VView) findViewById(R.id.btnbck);
		backButton.setTypeface(getFont());
		backButton.setTextColor(Color.WHITE);
		headerRightLayout = new VRelativeLayout(this);
		saveButton = (VView) findViewById(R.id.btnSave);
		saveButton.setTextColor(Color.WHITE);
		saveButton.setTypeface(getFont());
		siteButton = (VView) findViewById(R.id.btnsite);
		siteButton.setTextColor(Color.WHITE);
		siteButton.setTypeface(getFont());
		headerLayout.addView(headerLeftLayout, 0);
		headerLayout.addView(headerRightLayout, 0);

		openTimeButton = (Button) findViewById(R.id.btnopentime);
		sunDegButton = (Button) findViewById(R.id.btnsundeg);
		diskPosButton = (Button) findViewById(R.id.btndiskpos);
		hemiButton = (Button) findViewById(R.id.btnhemi);
		refractionButton = (Button) findViewById(R.id.btnrefraction);
		openScaleButton = (Button) findViewById(R.id.btnopenscale);
		openDateButton = (Button) findViewById(R.id.btnopendate);
		openPosButton = (Button) findViewById(R.id.btnopenpos);
		timeZoneButton = (Button) findViewById(R.id.btntz);
		googleMapsButton = (Button) findViewById(R.id.btnGMaps);
		googleMapsButton.setTypeface(getFont());
		cityListButton = (Button) findViewById(R.id.btnCList);
		cityListOnlineButton = (Button) findViewById(R.id.btnCListOnline);
		pickBgColorButton = (Button) findViewById(R.id.BPickbBGColor);

		planetSoundButton = ((Button) findViewById(R.id.btnSetupPLHSNots));
		tatSoundButton = ((Button) findViewById(R.id.btnSetupTATNots));

		languageButton = ((Button) findViewById(R.id.btnopenalang));

		useAnimToggle = ((ToggleButton) findViewById(R.id.TBisUseAnim));
		lollipopToggle = ((ToggleButton) findViewById(R.id.TBisUseLollipopTime));
		useTextToggle = ((ToggleButton) findViewById(R.id.TBisUseText));
		useBatchToggle = ((ToggleButton) findViewById(R.id.TBisUseBatch));
		oftenCalcToggle = ((ToggleButton) findViewById(R.id.TbisOftenCalc));
		oldIconsToggle = ((ToggleButton) findViewById(R.id.TBisUseOldNotIcons));
		useSubTextToggle = (ToggleButton) findViewById(R.id.TBisUseSubText);
		alertExitToggle = ((ToggleButton) findViewById(R.id.TBuseAlertClickOnExit));
		curPosToggle = ((ToggleButton) findViewById(R.id.TBisCurPos));
		useAnimLabel = ((TextView) findViewById(R.id.TVisUseAnim));
		useBatchLabel = ((TextView) findViewById(R.id.TVisUseBatch));
		oftenCalcLabel = ((TextView) findViewById(R.id.TVisOftenCalc));
		lollipopLabel = ((TextView) findViewById(R.id.TVisUseLollipopTime));
		useTextLabel = ((TextView) findViewById(R.id.TVisUseText));
		useSubTextLabel = (TextView) findViewById(R.id.TVisUseSubText);
		alertExitLabel = ((TextView) findViewById(R.id.TVuseAlertClickOnExit));
		curLonText = ((TextView) findViewById(R.id.curLon));
		curLatText = ((TextView) findViewById(R.id.curLat));
		curDateToggle = ((ToggleButton) findViewById(R.id.TBisCurDate));
		curDateText = ((TextView) findViewById(R.id.curdate));
		curTzToggle = ((ToggleButton) findViewById(R.id.TBisCurTZ));
		curTzText = ((TextView) findViewById(R.id.curtz));
		curTzLabel = ((TextView) findViewById(R.id.curtz_t));
		// Minutes between widget updates as text; readControls parses it on Save.
		widgetTimeEdit = (EditText) findViewById(R.id.wtime_et);

		showVocToggle = (ToggleButton) findViewById(R.id.TBShowVoC_);
		showNakToggle = (ToggleButton) findViewById(R.id.TBShowNak);
		unclNakToggle = (ToggleButton) findViewById(R.id.TBunclNak);
		unclSunToggle = (ToggleButton) findViewById(R.id.TBunclSun);
		showTatToggle = (ToggleButton) findViewById(R.id.TBShowTats);
		showPlhsToggle = (ToggleButton) findViewById(R.id.TBShowPLHS);
		clearNotsToggle = (ToggleButton) findViewById(R.id.TBclearnots);
		justSeptenerToggle = (ToggleButton) findViewById(R.id.justseptener_tb);
		apasBefPritToggle = (ToggleButton) findViewById(R.id.TBapasbefprit);
		fullTattvaToggle = (ToggleButton) findViewById(R.id.TBfulltattva);
		updateNotifsToggle = (ToggleButton) findViewById(R.id.TBupdatenotifs);
		showBgToggle = (ToggleButton) findViewById(R.id.showbg_tb);
		forceStartToggle = (ToggleButton) findViewById(R.id.forcestart_tb);
		autoLoadToggle = (ToggleButton) findViewById(R.id.autoload_tb);


		viewVocToggle = (ToggleButton) findViewById(R.id.TbViewInMainViewVoC);
		viewTatToggle = (ToggleButton) findViewById(R.id.TbViewInMainViewTat);
		viewPlhsToggle = (ToggleButton) findViewById(R.id.TbViewInMainViewPlhs);
		viewNakToggle = (ToggleButton) findViewById(R.id.TbViewInMainViewNak);
		viewMdToggle = (ToggleButton) findViewById(R.id.TbViewInMainViewMD);
		viewSunDayToggle = (ToggleButton) findViewById(R.id.TbViewInMainViewSunDay);
		gpsSourceToggle = (ToggleButton) findViewById(R.id.TbPositionSourseGPS);
		hideNoPosToggle = (ToggleButton) findViewById(R.id.TbHideNoPosMSG);

		showPhasesToggle = (ToggleButton) findViewById(R.id.TBShowPhases);
		showLunarDaysToggle = (ToggleButton) findViewById(R.id.TBShowLunarDays);
		showSunDaysToggle = (ToggleButton) findViewById(R.id.TBShowSunDays);
		unclPhasesToggle = (ToggleButton) findViewById(R.id.TBunclPhases);
		unclLunarDaysToggle = (ToggleButton) findViewById(R.id.TBunclLunarDays);
		firstSundayToggle = (ToggleButton) findViewById(R.id.TbfirstSunday);
		useIndiaToggle = (ToggleButton) findViewById(R.id.TbUseIndia);

		useLightVibroToggle = (ToggleButton) findViewById(R.id.TBuselightvibrosound);
		useVibroTattvasToggle = (ToggleButton) findViewById(R.id.TBuselightvibrosoundTattvas);
		useVibroPlhsToggle = (ToggleButton) findViewById(R.id.TBuselightvibrosoundPlHs);
		nightModeToggle = (ToggleButton) findViewById(R.id.TBnightmode);
		wakeupToggle = (ToggleButton) findViewById(R.id.TBwakeup);
		wakeupTattvasToggle = (ToggleButton) findViewById(R.id.TBwakeupTattvas);
		wakeupPlhsToggle = (ToggleButton) findViewById(R.id.TBwakeupPlHs);

		vibroLightLabel = (TextView) findViewById(R.id.Tuselightvibrosound);
		vibroTattvasLabel = (TextView) findViewById(R.id.TuselightvibrosoundTattvas);
		vibroPlhsLabel = (TextView) findViewById(R.id.TuselightvibrosoundPlHs);
		nightModeLabel = (TextView) findViewById(R.id.Tnightmode);
		wakeupLabel = (TextView) findViewById(R.id.Twakeup);
		wakeupTattvasLabel = (TextView) findViewById(R.id.TwakeupTattvas);
		wakeupPlhsLabel = (TextView) findViewById(R.id.TwakeupPlHs);

		oldIconsLabel = (TextView) findViewById(R.id.TVisUseOldNotIcons);
		phasesNotsLabel = (TextView) findViewById(R.id.TShowPhasesNotsdd);
		sunDaysNotsLabel = (TextView) findViewById(R.id.TShowSunDaysNotsdd);
		lunarDaysNotsLabel = (TextView) findViewById(R.id.TShowLunarDaysNotsdd);
		unclPhasesLabel = (TextView) findViewById(R.id.Tunclearablemsgphasesdd);
		unclLunarDaysLabel = (TextView) findViewById(R.id.Tunclearablemsglunardaysdd);

		localizationLabel = (TextView) findViewById(R.id.Localization);
		lightVerLocalLabel = (TextView) findViewById(R.id.lightverlocal_t);
		lightVerTimeLabel = (TextView) findViewById(R.id.lightvertime_t);
		colorLitLabel = (TextView) findViewById(R.id.colorlitever_t);
		forceStartLabel = (TextView) findViewById(R.id.forcestart_t);
		autoLoadLabel = (TextView) findViewById(R.id.autoload_t);
		pickBgLabel = (TextView) findViewById(R.id.PickbBGColor);

		positionLabel = (TextView) findViewById(R.id.tPOS);
		getCurPosLabel = (TextView) findViewById(R.id.getcurpos_t);
		posInDegLabel = (TextView) findViewById(R.id.posindeg_t);
		curPosLabel = (TextView) findViewById(R.id.curpos_t);
		latLabel = (TextView) findViewById(R.id.Lat_et_t2);
		lonLabel = (TextView) findViewById(R.id.Lon_et_t2);
		setPosLabel = ((TextView) findViewById(R.id.setpos_t));

		dateLabel = (TextView) findViewById(R.id.Date_t);
		getCurDateLabel = (TextView) findViewById(R.id.getcurdate_t);
		curDateLabel = (TextView) findViewById(R.id.curdate_t);
		manualDateLabel = (TextView) findViewById(R.id.manualdate);

		timeZoneLabel = (TextView) findViewById(R.id.TimeZone_t);
		getCurTzLabel = (TextView) findViewById(R.id.getcurtzdd);
		manualTzLabel = (TextView) findViewById(R.id.manualtz);

		notsLabel = (TextView) findViewById(R.id.tNotific);
		descriptionLabel = (TextView) findViewById(R.id.descriptionlitever);
		vocNotsLabel = (TextView) findViewById(R.id.TShowVoCNotsdd);
		nakNotsLabel = (TextView) findViewById(R.id.TShowNakNotsdd);
		tatNotsLabel = (TextView) findViewById(R.id.TShowTatNotsdd);
		plhsNotsLabel = (TextView) findViewById(R.id.TShowPLHSNotsdd);
		clearNotsLabel = (TextView) findViewById(R.id.Tclearnotsafterpresseddd);
		unclVocLabel = (TextView) findViewById(R.id.Tunclearablemsgvmdd);
		unclNakLabel = (TextView) findViewById(R.id.Tunclearablemsgnakdd);
		unclSunLabel = (TextView) findViewById(R.id.Tunclearablemsgsundd);
		unclTatLabel = (TextView) findViewById(R.id.Tunclearablemsgtatdd);
		unclPlhsLabel = (TextView) findViewById(R.id.Tunclearablemsgphdd);
		bgImagesLabel = (TextView) findViewById(R.id.Showbgimages);
		showBgLabel = (TextView) findViewById(R.id.Tshowbgdd);
		vocPropsLabel = (TextView) findViewById(R.id.TVoCProps);
		septLabel = (TextView) findViewById(R.id.Tuseseptdd);
		septDescLabel = (TextView) findViewById(R.id.Tuseseptdescr);
		tattvaLabel = (TextView) findViewById(R.id.Ttattva);
		apasLabel = (TextView) findViewById(R.id.Tapasbeforeprisdd);
		fullTattvaLabel = (TextView) findViewById(R.id.Tfulltattva);
		updateNotifsLabel = (TextView) findViewById(R.id.Tupdatenotifs);
		apasDescLabel = (TextView) findViewById(R.id.Tapasbeforeprisdesc);
		widgetLabel = (TextView) findViewById(R.id.Widget);

		widgetUpdateLabel = (TextView)findViewById(R.id.widgetupdatetime);
		widgetExplainLabel = (TextView)findViewById(R.id.widgettimeexplain);

		localizationLabel = (TextView) findViewById(R.id.Localization);
		lightVerLocalLabel = (TextView) findViewById(R.id.lightverlocal_t);
		lightVerTimeLabel = (TextView) findViewById(R.id.lightvertime_t);
		colorLitLabel = (TextView) findViewById(R.id.colorlitever_t);

		viewInMainLabel = (TextView) findViewById(R.id.TwViewInMainView);
		vocInMainLabel = (TextView) findViewById(R.id.TwViewInMainViewVoC);
		tatInMainLabel = (TextView) findViewById(R.id.TwViewInMainViewTat);
		plhsInMainLabel = (TextView) findViewById(R.id.TwViewInMainViewPlhs);
		nakInMainLabel = (TextView) findViewById(R.id.TwViewInMainViewNak);
		mdInMainLabel = (TextView) findViewById(R.id.TwViewInMainViewMD);
		sunDayInMainLabel = (TextView)findViewById(R.id.TwViewInMainViewSunDay);
		positionSourceLabel = (TextView)findViewById(R.id.TwPositionSourse);
		gpsSourceLabel = (TextView)findViewById(R.id.TwPositionSourseGPS);
		hideNoPosLabel = (TextView)findViewById(R.id.TwHideNoPosMSG);


		firstSundayLabel = (TextView)findViewById(R.id.TwfirstSunday);
		indiaLabel = (TextView)findViewById(R.id.TwUseIndia);

		planetSoundHint = (TextView)findViewById(R.id.tvSetupPLHSNots);
		tatSoundHint = (TextView)findViewById(R.id.tvSetupTATNots);

		// Every visible text comes from VoidMoonApplication.getLocalized by key rather than from
		// the layout, so a new label needs its own key passed here.
		languageButton.setText(VoidMoonApplication.getLocalized(this, "ALanguagesclass"));
		localizationLabel.setText(VoidMoonApplication.getLocalized(this, "localization"));
		lightVerLocalLabel.setText(VoidMoonApplication.getLocalized(this, "lightverlocal"));
		lightVerTimeLabel.setText(VoidMoonApplication.getLocalized(this, "lightverlocal"));
		colorLitLabel.setText(VoidMoonApplication.getLocalized(this, "colorlitever"));
		forceStartLabel.setText(VoidMoonApplication.getLocalized(this, "forcestartdd"));
		autoLoadLabel.setText(VoidMoonApplication.getLocalized(this, "autoloaddd"));
		pickBgLabel.setText(VoidMoonApplication.getLocalized(this, "colorchangedd"));
		curTzLabel.setText(VoidMoonApplication.getLocalized(this, "curtz"));
		useAnimLabel.setText(VoidMoonApplication.getLocalized(this, "TVisUseAnim"));
		useBatchLabel.setText(VoidMoonApplication.getLocalized(this, "TVisUseBatch"));
		oftenCalcLabel.setText(VoidMoonApplication.getLocalized(this, "TVisOftenCalc"));
		lollipopLabel.setText(VoidMoonApplication.getLocalized(this, "UseExactLollipop"));
		useTextLabel.setText(VoidMoonApplication.getLocalized(this, "TVisUseText"));
		useSubTextLabel.setText(VoidMoonApplication.getLocalized(this, "TVisUseSubText"));
		alertExitLabel.setText(VoidMoonApplication.getLocalized(this, "exitvariantinprops"));

		positionLabel.setText(VoidMoonApplication.getLocalized(this, "Position"));
		getCurPosLabel.setText(VoidMoonApplication.getLocalized(this, "getcurpos"));
		curPosLabel.setText(VoidMoonApplication.getLocalized(this, "curpos"));
		posInDegLabel.setText(VoidMoonApplication.getLocalized(this, "posindeg"));
		latLabel.setText(VoidMoonApplication.getLocalized(this, "Latitude"));
		lonLabel.setText(VoidMoonApplication.getLocalized(this, "Longitude"));
		setPosLabel.setText(VoidMoonApplication.getLocalized(this, "setpos"));

		dateLabel.setText(VoidMoonApplication.getLocalized(this, "Date"));
		getCurDateLabel.setText(VoidMoonApplication.getLocalized(this, "getcurdatedd"));
		curDateLabel.setText(VoidMoonApplication.getLocalized(this, "curdate"));
		manualDateLabel.setText(VoidMoonApplication.getLocalized(this, "manualdate"));

		timeZoneLabel.setText(VoidMoonApplication.getLocalized(this, "TimeZone"));
		getCurTzLabel.setText(VoidMoonApplication.getLocalized(this, "getcurtzdd"));
		manualTzLabel.setText(VoidMoonApplication.getLocalized(this, "manualtz"));

		notsLabel.setText(VoidMoonApplication.getLocalized(this, "Nots"));
		descriptionLabel.setText(VoidMoonApplication.getLocalized(this, "restlitever"));
		vocNotsLabel.setText(VoidMoonApplication.getLocalized(this, "ShowVoCNotsdd"));
		nakNotsLabel.setText(VoidMoonApplication.getLocalized(this, "Nakshatradd"));
		tatNotsLabel.setText(VoidMoonApplication.getLocalized(this, "ShowTatNotsdd"));
		plhsNotsLabel.setText(VoidMoonApplication.getLocalized(this, "ShowPLHSNotsdd"));
		clearNotsLabel.setText(VoidMoonApplication.getLocalized(this, "clearnotsafterpresseddd"));
		unclVocLabel.setText(VoidMoonApplication.getLocalized(this, "unclearablemsgvmdd"));
		unclNakLabel.setText(VoidMoonApplication.getLocalized(this, "Tunclearablemsgnakdd"));
		unclSunLabel.setText(VoidMoonApplication.getLocalized(this, "Tunclearablemsgsundd"));
		unclTatLabel.setText(VoidMoonApplication.getLocalized(this, "unclearablemsgtatdd"));
		unclPlhsLabel.setText(VoidMoonApplication.getLocalized(this, "unclearablemsgphdd"));
		bgImagesLabel.setText(VoidMoonApplication.getLocalized(this, "AppPr"));
		showBgLabel.setText(VoidMoonApplication.getLocalized(this, "showbgdd"));
		vocPropsLabel.setText(VoidMoonApplication.getLocalized(this, "VoCProps"));
		septLabel.setText(VoidMoonApplication.getLocalized(this, "useseptdd"));
		septDescLabel.setText(VoidMoonApplication.getLocalized(this, "useseptdescr"));
		tattvaLabel.setText(VoidMoonApplication.getLocalized(this, "tattva"));
		apasLabel.setText(VoidMoonApplication.getLocalized(this, "apasbeforeprisdd"));
		fullTattvaLabel.setText(VoidMoonApplication.getLocalized(this, "TattvaFullNotifications"));
		updateNotifsLabel.setText(VoidMoonApplication.getLocalized(this, "UpdateNotifsInTheApp"));
		apasDescLabel.setText(VoidMoonApplication.getLocalized(this, "apasbeforeprisdesc"));
		widgetLabel.setText(VoidMoonApplication.getLocalized(this, "Widget"));
		widgetUpdateLabel.setText(VoidMoonApplication.getLocalized(this, "timeinmin"));
		widgetExplainLabel.setText(VoidMoonApplication.getLocalized(this, "widgetexplaintext"));

		viewInMainLabel.setText(VoidMoonApplication.getLocalized(this, "ViewInMainView"));
		vocInMainLabel.setText(VoidMoonApplication.getLocalized(this, "ViewInMainViewVoC"));
		tatInMainLabel.setText(VoidMoonApplication.getLocalized(this, "ViewInMainViewTat"));
		plhsInMainLabel.setText(VoidMoonApplication.getLocalized(this, "ViewInMainViewPlhs"));
		nakInMainLabel.setText(VoidMoonApplication.getLocalized(this, "ViewInMainViewNak"));
		mdInMainLabel.setText(VoidMoonApplication.getLocalized(this, "ViewInMainViewMD"));
		sunDayInMainLabel.setText(VoidMoonApplication.getLocalized(this, "TwViewInMainViewSunDay"));
		positionSourceLabel.setText(VoidMoonApplication.getLocalized(this, "PositionSourse"));
		gpsSourceLabel.setText(VoidMoonApplication.getLocalized(this, "PositionSourseGPS"));
		hideNoPosLabel.setText(VoidMoonApplication.getLocalized(this, "TwHideNoPosMSG"));


		firstSundayLabel.setText(VoidMoonApplication.getLocalized(this,"TwfirstSunday"));
		indiaLabel.setText(VoidMoonApplication.getLocalized(this,"LunarDayForIndiaTextOrNot"));

		phasesNotsLabel.setText(VoidMoonApplication.getLocalized(this, "MoonPhaseText"));
		sunDaysNotsLabel.setText(VoidMoonApplication.getLocalized(this, "Sundaynotdd"));
		lunarDaysNotsLabel.setText(VoidMoonApplication.getLocalized(this, "LunarDaysText"));
		unclPhasesLabel.setText(VoidMoonApplication.getLocalized(this, "UncMoonPhaseText"));
		unclLunarDaysLabel.setText(VoidMoonApplication.getLocalized(this, "UncLunarDaysText"));
		// The vibration and wake-up labels join several localized strings: a prefix, a colon, then
		// the event names separated by commas, or a period before the battery note in the tattva
		// wake-up label.
		vibroLightLabel.setText(VoidMoonApplication.getLocalized(this,"vibroledsoundnotText")+":"+VoidMoonApplication.getLocalized(this,"Mooninzodiac")+", "+
				VoidMoonApplication.getLocalized(this,"PhaseText")+", "+VoidMoonApplication.getLocalized(this,"LunarDay"));
		vibroTattvasLabel.setText(VoidMoonApplication.getLocalized(this,"vibroledsoundnotText")+":"+VoidMoonApplication.getLocalized(this,"tattva"));
		vibroPlhsLabel.setText(VoidMoonApplication.getLocalized(this,"vibroledsoundnotText")+":"+VoidMoonApplication.getLocalized(this,"planethours"));
		nightModeLabel.setText(VoidMoonApplication.getLocalized(this, "NightModeText"));
		wakeupLabel.setText(VoidMoonApplication.getLocalized(this,"WakeUpText")+":"+VoidMoonApplication.getLocalized(this,"Mooninzodiac")+", "+VoidMoonApplication.getLocalized(this,"PhaseText")+", "+VoidMoonApplication.getLocalized(this, "LunarDay"));
		wakeupTattvasLabel.setText(VoidMoonApplication.getLocalized(this,"WakeUpText")+":"+VoidMoonApplication.getLocalized(this,"tattva")+"."+VoidMoonApplication.getLocalized(this,"AttentionBatteryTattvas"));
		wakeupPlhsLabel.setText(VoidMoonApplication.getLocalized(this,"WakeUpText")+":"+VoidMoonApplication.getLocalized(this, "planethours"));
		oldIconsLabel.setText(VoidMoonApplication.getLocalized(this,"TVisUseOldNotIcons"));

		planetSoundHint.setText(VoidMoonApplication.getLocalized(this,"SetupNotLEDPLHS"));
		tatSoundHint.setText(VoidMoonApplication.getLocalized(this,"SetupNotLEDTAT"));
		planetSoundButton.setText(VoidMoonApplication.getLocalized(this,"Select"));
		tatSoundButton.setText(VoidMoonApplication.getLocalized(this,"Select"));

		// These toggles are looked up after the label texts but before the listener block below,
		// which needs them to be non-null.
		unclVocToggle = (ToggleButton) findViewById(R.id.TBunclVoC);
		unclTatToggle = (ToggleButton) findViewById(R.id.TBunclTAT);
		unclPlhsToggle = (ToggleButton) findViewById(R.id.TBunclPLHS);
		posInDegToggle = ((ToggleButton) findViewById(R.id.TBisPosInDeg));

		// Every control, including the header buttons, reports to onClick; a view that is not
		// registered here is never handled there.
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		siteButton.setOnClickListener(this);
		openTimeButton.setOnClickListener(this);
		sunDegButton.setOnClickListener(this);
		diskPosButton.setOnClickListener(this);
		hemiButton.setOnClickListener(this);
		refractionButton.setOnClickListener(this);
		openScaleButton.setOnClickListener(this);
		openDateButton.setOnClickListener(this);
		openPosButton.setOnClickListener(this);
		timeZoneButton.setOnClickListener(this);
		googleMapsButton.setOnClickListener(this);

		cityListButton.setOnClickListener(this);
		cityListOnlineButton.setOnClickListener(this);
		useAnimToggle.setOnClickListener(this);

		lollipopToggle.setOnClickListener(this);
		useTextToggle.setOnClickListener(this);
		useBatchToggle.setOnClickListener(this);
		oftenCalcToggle.setOnClickListener(this);
		oldIconsToggle.setOnClickListener(this);
		useSubTextToggle.setOnClickListener(this);
		alertExitToggle.setOnClickListener(this);

		curPosToggle.setOnClickListener(this);
		curDateToggle.setOnClickListener(this);
		curTzToggle.setOnClickListener(this);
		showVocToggle.setOnClickListener(this);
		showNakToggle.setOnClickListener(this);
		unclNakToggle.setOnClickListener(this);
		unclSunToggle.setOnClickListener(this);
		showTatToggle.setOnClickListener(this);
		showPlhsToggle.setOnClickListener(this);
		justSeptenerToggle.setOnClickListener(this);
		clearNotsToggle.setOnClickListener(this);
		unclVocToggle.setOnClickListener(this);
		unclTatToggle.setOnClickListener(this);
		unclPlhsToggle.setOnClickListener(this);

		posInDegToggle.setOnClickListener(this);
		apasBefPritToggle.setOnClickListener(this);
		fullTattvaToggle.setOnClickListener(this);
		updateNotifsToggle.setOnClickListener(this);
		showBgToggle.setOnClickListener(this);
		forceStartToggle.setOnClickListener(this);
		autoLoadToggle.setOnClickListener(this);
		pickBgColorButton.setOnClickListener(this);

		showPhasesToggle.setOnClickListener(this);
		showLunarDaysToggle.setOnClickListener(this);
		showSunDaysToggle.setOnClickListener(this);
		unclPhasesToggle.setOnClickListener(this);
		unclLunarDaysToggle.setOnClickListener(this);
		firstSundayToggle.setOnClickListener(this);
		useIndiaToggle.setOnClickListener(this);

		useLightVibroToggle.setOnClickListener(this);
		useVibroTattvasToggle.setOnClickListener(this);
		useVibroPlhsToggle.setOnClickListener(this);
		nightModeToggle.setOnClickListener(this);
		wakeupToggle.setOnClickListener(this);
		wakeupTattvasToggle.setOnClickListener(this);
		wakeupPlhsToggle.setOnClickListener(this);
		planetSoundButton.setOnClickListener(this);
		tatSoundButton.setOnClickListener(this);

		viewVocToggle.setOnClickListener(this);
		viewTatToggle.setOnClickListener(this);
		viewPlhsToggle.setOnClickListener(this);
		viewNakToggle.setOnClickListener(this);
		viewMdToggle.setOnClickListener(this);
		viewSunDayToggle.setOnClickListener(this);
		gpsSourceToggle.setOnClickListener(this);
		hideNoPosToggle.setOnClickListener(this);

		languageButton.setOnClickListener(this);

		openTimeButton.setText(VoidMoonApplication.getLocalized(this,"btnopentime"));
		openDateButton.setText(VoidMoonApplication.getLocalized(this,"btnopendate"));
		openPosButton.setText(VoidMoonApplication.getLocalized(this,"btnopenpos"));
		timeZoneButton.setText(VoidMoonApplication.getLocalized(this,"btntz"));
		cityListButton.setText(VoidMoonApplication.getLocalized(this, "Citylist"));
		cityListOnlineButton.setText(VoidMoonApplication.getLocalized(this, "CitylistOnline"));
		pickBgColorButton.setText(VoidMoonApplication.getLocalized(this, "Pick"));

		// The light-version texts are set above and then hidden, so their strings are loaded but
		// not shown.
		descriptionLabel.setVisibility(View.GONE);
		lightVerLocalLabel.setVisibility(View.GONE);
		lightVerTimeLabel.setVisibility(View.GONE);
		colorLitLabel.setVisibility(View.GONE);

		// Because dateFormat is static, this also changes the time zone for any other code that
		// formats with the same instance.
		dateFormat.setTimeZone(TimeZone.getDefault());

		// Fills every setting field and the three Location objects from prefs; it reads prefs, so
		// it has to run after super.onCreate above.
		loadSettings();
		updateHemiLabel();
		updateDiskLabel();
		updateRefractionLabel();
		updateScaleLabel();
		updateSunDegLabel();

		// updateControls and the update*Label calls above dereference manualLocation and
		// displayLocation. Both are created in loadSettings, so that call must stay first.
		updateControls();

		// Sets hasLocationPermission, which initLocation, requestLocationUpdates and
		// removeLocationUpdates all test. initLocation must precede requestLocationUpdates,
		// because it creates the listeners and stores the locationManager the latter uses.
		checkLocationPermissions();

		initLocation();
		requestLocationUpdates();
		initPickers();
	}

	@SuppressLint("NewApi")
	private void checkLocationPermissions() {
		if(Build.VERSION.SDK_INT >= 23) {
			if(hasFineLocationPermission() && hasCoarseLocationPermission()) {
				hasLocationPermission = true;
			} else {
				hasLocationPermission = false;
				Toast.makeText(this, ":(", Toast.LENGTH_SHORT).show();
			}
		} else {
			hasLocationPermission = true;
		}
	}

	@SuppressLint("NewApi")
	private boolean hasPermission(String permission) {
		if(Build.VERSION.SDK_INT >= 23) {
			return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	private boolean hasFineLocationPermission() {
		return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private boolean hasCoarseLocationPermission() {
		return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 22554:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					hasLocationPermission = true;
				} else {
					Toast.makeText(this, ":(", Toast.LENGTH_LONG).show();
					hasLocationPermission = false;
				}
				return;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("Coords", "Coords: onDestroy()");
		removeLocationUpdates();
	}

	@Override
	protected void onStart() {
		super.onStart();
		startRefreshTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// onStart starts a new timer, so the coordinate refresh runs again after returning, for
		// example, from the city list.
		super.onStop();
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	/**
	 * The task runs at once and then every 5000 ms on the Timer's own thread. It only tests
	 * currentLocation there and posts the repaint to the UI thread, since views may only be
	 * changed on that thread; with a null currentLocation nothing is posted.
	 */
	private void startRefreshTimer() {
		refreshTimer = new Timer();
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				if (currentLocation != null) {
					APreferences.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateCoordinatesView();
						}
					});
				}
			}
		};
		refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
	}

	/**
	 * Repaints the current-position texts from currentLocation in the chosen format and the
	 * current-date text from the clock. Unlike updateControls it formats degrees with
	 * VoidMoonApplication.formatCoordinate. Without a stored initial position it shows a
	 * placeholder and disables the current-position toggle; nothing here enables it again.
	 */
	private void updateCoordinatesView() {
		if (hasInitialPosition) {
			if (currentLocation != null) {
				if (posInDegrees) {
					curLatText.setText(VoidMoonApplication.formatCoordinate(currentLocation.getLatitude(), 1));
					curLonText.setText(VoidMoonApplication.formatCoordinate(currentLocation.getLongitude(), 0));
				} else {
					curLatText.setText(Double.toString(currentLocation.getLatitude()));
					curLonText.setText(Double.toString(currentLocation.getLongitude()));
				}
			}
			curPosToggle.setChecked(useCurrentPosition);
		} else {
			curLatText.setText(VoidMoonApplication.getLocalized(this, "notini"));
			curLonText.setText(VoidMoonApplication.getLocalized(this, "Position"));
			curPosToggle.setChecked(false);
			curPosToggle.setEnabled(false);
		}
		curDateText.setText(dateFormat.format(System.currentTimeMillis()));
	}

	/**
	 * Device or stored current position. loadSettings builds it from prefs, and initLocation then
	 * replaces it with the last network fix or null.
	 */
	private Location currentLocation;
	/**
	 * Manual position in decimal form, plus the manual date and time kept in its time field; the
	 * date and time pickers read and write that time, and savePreferences stores it under date_.
	 */
	private Location manualLocation;
	/**
	 * Manual position in degree form, used when posInDegrees is true. It is rebuilt from the
	 * stored degree, minute and second fields and kept apart from manualLocation, so switching
	 * formats shows a different stored position.
	 */
	private Location displayLocation;
	private LocationListener gpsListener, networkListener;
	/**
	 * Created in startRefreshTimer and cancelled in onStop; both are null before the first
	 * onStart.
	 */
	private Timer refreshTimer;
	private TimerTask refreshTask;

	private CityItem fullData;

	private TextView curLatText, curLonText, curDateText, curTzText;
	private VRelativeLayout headerLayout, headerLeftLayout, headerRightLayout;

	private VView backButton;
	private VView saveButton;

	private Button openScaleButton;
	private Button openPosButton;
	private Button openDateButton;
	private Button openTimeButton;
	private Button timeZoneButton;
	private TextView curDateLabel, curTzLabel;
	private TextView useAnimLabel, useBatchLabel, oftenCalcLabel, lollipopLabel, useTextLabel, useSubTextLabel, alertExitLabel;
	private ToggleButton useAnimToggle, lollipopToggle, useTextToggle, useBatchToggle, oftenCalcToggle, oldIconsToggle, useSubTextToggle;
	private ToggleButton alertExitToggle;

	private ToggleButton curPosToggle;
	private ToggleButton curDateToggle;
	private ToggleButton curTzToggle;
	private EditText widgetTimeEdit;
	private TextView posInDegLabel, curPosLabel, latLabel, lonLabel, setPosLabel, getCurPosLabel, positionLabel;
	private TextView dateLabel, getCurDateLabel, manualDateLabel;
	private TextView timeZoneLabel, getCurTzLabel, manualTzLabel;
	private TextView notsLabel, descriptionLabel, vocPropsLabel, septDescLabel, apasDescLabel;
	private TextView apasLabel, vocNotsLabel, nakNotsLabel, tatNotsLabel, plhsNotsLabel, clearNotsLabel, unclVocLabel, unclNakLabel,
			unclTatLabel, unclSunLabel, unclPlhsLabel, bgImagesLabel, showBgLabel, localizationLabel, lightVerLocalLabel, lightVerTimeLabel,
			forceStartLabel;
	private TextView autoLoadLabel, colorLitLabel, pickBgLabel, fullTattvaLabel, updateNotifsLabel;
	private ToggleButton showVocToggle, showNakToggle, showTatToggle, showPlhsToggle, clearNotsToggle, unclVocToggle, unclTatToggle,
			unclPlhsToggle, posInDegToggle, justSeptenerToggle;
	private ToggleButton apasBefPritToggle, fullTattvaToggle, updateNotifsToggle, showBgToggle, forceStartToggle;
	private ToggleButton autoLoadToggle;
	private VView siteButton;

	private TextView septLabel, tattvaLabel;
	private TextView widgetLabel, widgetUpdateLabel, widgetExplainLabel;
	private ToggleButton unclNakToggle, unclSunToggle;
	/**
	 * Read from the haspositionini key. While false, the current-position texts show a placeholder
	 * and readControls zeroes any currentLocation instead of parsing the texts.
	 */
	private boolean hasInitialPosition = false;
	private ToggleButton gpsSourceToggle, hideNoPosToggle;
	private ToggleButton viewVocToggle, viewTatToggle, viewPlhsToggle, viewNakToggle, viewMdToggle, viewSunDayToggle;
	private ToggleButton showPhasesToggle, showLunarDaysToggle, showSunDaysToggle, unclPhasesToggle, unclLunarDaysToggle, firstSundayToggle, useIndiaToggle;
	private ToggleButton useLightVibroToggle, useVibroTattvasToggle, useVibroPlhsToggle, nightModeToggle, wakeupToggle, wakeupTattvasToggle, wakeupPlhsToggle;

	private TextView viewInMainLabel, vocInMainLabel, tatInMainLabel, plhsInMainLabel, nakInMainLabel, mdInMainLabel, sunDayInMainLabel;
	private TextView positionSourceLabel, gpsSourceLabel, hideNoPosLabel, firstSundayLabel, indiaLabel;

	private TextView vibroLightLabel, nightModeLabel, wakeupLabel, vibroTattvasLabel, vibroPlhsLabel, wakeupTattvasLabel, wakeupPlhsLabel, oldIconsLabel;
	private TextView phasesNotsLabel, sunDaysNotsLabel, lunarDaysNotsLabel, unclPhasesLabel, unclLunarDaysLabel;
	private Button googleMapsButton;

	private Button cityListButton;
	private Button cityListOnlineButton;
	private Button languageButton;
	private Button pickBgColorButton;

	private Button planetSoundButton;
	private Button tatSoundButton;
	private TextView planetSoundHint;
	private TextView tatSoundHint;

	/**
	 * Defaults for the settings below; loadSettings replaces most of them from prefs, often
	 * passing the same value as the fallback.
	 */
	private boolean useCurrentPosition = true;
	private boolean useCurrentDate = true;
	private boolean useCurrentTimeZone = true;
	private boolean showNakNotifs=false;
	private boolean unclNak=false;
	private boolean unclSun=false;
	private boolean showVocNotifs=true;
	private boolean showTatNotifs=false;
	private boolean showPlhsNotifs=false;
	private boolean clearNotsAfterPress=false;
	private boolean unclVoc=false;
	private boolean unclTat=false;
	private boolean unclPlhs=false;
	private boolean posInDegrees=true;
	private boolean justSeptener=true;
	private boolean justSeptenerSaved=true;
	private boolean apasBefPrit=true;
	private boolean forceStart=false;
	private boolean autoLoadState=true;
	private boolean fullTattva=true;
	private boolean updateNotifs=false;
	private boolean wakeup=true;
	/**
	 * Minutes between widget updates; readControls parses it from text and savePreferences stores
	 * at least 10.
	 */
	private long widgetUpdateMinutes=30;

	private boolean useAlphaAnim=true;
	private boolean useOftenCalc=true;
	private boolean useText=false;
	private boolean useSubText=false;
	private boolean useOldIcons=false;
	private boolean useExactLollipop=VoidMoonApplication.isLollipop;
	private boolean alertOnExit=false;

	/**
	 * Fallback index into timeZoneIds when prefs hold no timezone key.
	 */
	private int timeZoneIndex=15;
	/**
	 * Degree-form parts of the manual position. A hemisphere value of 0 means a positive
	 * coordinate and 1 a negative one; seconds keep hundredths and are stored in prefs multiplied
	 * by 100.
	 */
	private int latHemisphere=0;
	private int latDeg=0;
	private int latMin=0;
	private int lonHemisphere=0;
	private double latSec=0;
	private int lonDeg=0;
	private int lonMin=0;
	private double lonSec=0;

	/**
	 * Decimal values built during loadSettings: manualLocation takes the first pair, and
	 * displayLocation takes the second, which is assembled from the degree parts.
	 */
	private double manualLongitude=0.0;
	private double manualLatitude=0.0;
	private double lonDecimal=0.0;
	private double latDecimal=0.0;

	/**
	 * Scratch calendar shared by many methods; each one reassigns it before use, so no value
	 * carries over between calls.
	 */
	private Calendar calendar;

	private String[] ewNames=null;
	private String[] nsNames=null;
	/**
	 * Set when the text-scale picker returns; Save then adds a SCALEFACTOR extra to the result.
	 */
	private boolean scaleChanged=false;

	private boolean showVocInMain=true;
	private boolean showTatInMain=true;
	private boolean showPlhsInMain=true;
	private boolean showNakInMain=true;
	private boolean showMdInMain=true;
	private boolean showSunDayInMain=true;
	private boolean useGpsPosition=false;
	private boolean hideNoPosition=false;

	private boolean showPhasesNots = true;
	private boolean showLunarDaysNots = true;
	private boolean showSunDaysNots = true;
	private boolean unclPhasesNots = false;
	private boolean unclLunarDaysNots = false;

	private boolean useLightVibro = true;
	private boolean nightMode=true;
	private boolean firstSunday=false;
	private boolean useIndia =false;
	private boolean useVibroTattvas = true;
	private boolean wakeupTattvas=true;
	private boolean useVibroPlhs = true;
	private boolean wakeupPlhs = true;

	private ScrollView scrollView;

	/**
	 * Picker dialogs and their callbacks, created in initPickers; the onClick cases that open a
	 * picker need it to be non-null.
	 */
	private AlertBox pickerDialogs;

	/**
	 * Each of these label methods writes a localized title, a line break and the name chosen by
	 * its base index, so the button shows the current choice on a second line.
	 */
	private void updateHemiLabel() {
		hemiButton.setText(VoidMoonApplication.getLocalized(this, "HemiVariant")+":\n"+hemiNames.get(hemisphereBase));
	}

	private void updateDiskLabel() {
		diskPosButton.setText(VoidMoonApplication.getLocalized(this, "DiskRiseSetVariant")+":\n"+diskNames.get(diskPosBase));
	}

	private void updateRefractionLabel() {
		refractionButton.setText(VoidMoonApplication.getLocalized(this, "RefractionText")+":\n"+refractionNames.get(refractionBase));
	}

	/**
	 * The percentage is truncated, not rounded: a scale of 1.25 shows 125% and 0.999 shows 99%.
	 */
	private void updateScaleLabel() {
		openScaleButton.setText(VoidMoonApplication.getLocalized(this, "ScaleMajorScreen")+":\n"+((int) (scaleFactor * 100))+"%");
	}

	protected void updateSunDegLabel() {
		sunDegButton.setText(VoidMoonApplication.getLocalized(this, "twilightText")+":\n"+twilightNames.get(sunDegreeBase));
	}

	private Button sunDegButton;
	private Button diskPosButton;
	private Button hemiButton;
	private Button refractionButton;

	/**
	 * Either the device default zone or the chosen entry of timeZoneIds; every date and time
	 * conversion of manualLocation goes through it.
	 */
	protected TimeZone currentTimeZone() {
		return useCurrentTimeZone ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneIds.get(timeZoneIndex));
	}

	/**
	 * Refreshes the four buttons whose text depends on time zone, manual time, manual date and
	 * position.
	 */
	protected void updateAllLabels() {
		updateTimeZoneLabel();
		updateTimeLabel();
		updateDateLabel();
		updatePositionLabel();
	}

	protected void updateTimeZoneLabel() {
		timeZoneButton.setText(VoidMoonApplication.getLocalized(this, "btntz")+"\n"+timeZoneIds.get(timeZoneIndex));
	}

	/**
	 * Converts the manual instant to hours, minutes and seconds in the chosen zone and pads each
	 * value below 10 with a leading zero: hour 9, minute 5 and second 7 become 09:05:07.
	 */
	protected void updateTimeLabel() {
		calendar = Calendar.getInstance(currentTimeZone());
		calendar.setTimeInMillis(manualLocation.getTime());
		int[] timeItems = {
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)
		};
		String[] timeTexts = {
				(timeItems[0] < 10 ? "0" : "") + Integer.toString(timeItems[0]),
				(timeItems[1] < 10 ? "0" : "") + Integer.toString(timeItems[1]),
				(timeItems[2] < 10 ? "0" : "") + Integer.toString(timeItems[2])
		};
		openTimeButton.setText(VoidMoonApplication.getLocalized(this, "btnopentime")+"\n"+timeTexts[0]+":"+timeTexts[1]+":"+timeTexts[2]);
	}

	/**
	 * Calendar.MONTH is zero-based and picks a name from VoidMoonApplication.monthNames; the
	 * modulo keeps the index within 0 to 11. Only the day is padded, so day 3 shows as 03 while
	 * the year is printed as is.
	 */
	protected void updateDateLabel() {
		calendar = Calendar.getInstance(currentTimeZone());
		calendar.setTimeInMillis(manualLocation.getTime());
		int[] dateItems = {
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.YEAR)
		};
		String[] dateTexts = {
				(dateItems[0] < 10 ? "0" : "") + Integer.toString(dateItems[0]),
				VoidMoonApplication.monthNames[dateItems[1] % 12],
				Integer.toString(dateItems[2])
		};
		openDateButton.setText(VoidMoonApplication.getLocalized(this, "btnopendate")+"\n"+dateTexts[0]+"/"+dateTexts[1]+"/"+dateTexts[2]);
	}

	/**
	 * In degree mode both texts come from displayLocation through formatCoordinate; in decimal
	 * mode they are the raw doubles of manualLocation.
	 */
	protected void updatePositionLabel() {
		String[] posTexts = {
				posInDegrees ? VoidMoonApplication.formatCoordinate(displayLocation.getLatitude(), 1) : Double.toString(manualLocation.getLatitude()),
				posInDegrees ? VoidMoonApplication.formatCoordinate(displayLocation.getLongitude(), 0) : Double.toString(manualLocation.getLongitude())
		};
		openPosButton.setText(VoidMoonApplication.getLocalized(this, "btnopenpos")+"\n"+posTexts[0]+"\n"+posTexts[1]);
	}

	/**
	 * Copies every setting field onto its control after loadSettings. It needs manualLocation and
	 * displayLocation to exist and formats the current position with the local formatCoordinate.
	 * curTzText always gets the device default zone name here, whatever zone is chosen.
	 * widgetUpdateMinutes goes through Double.toString, so 30 appears as 30.0, which readControls
	 * parses back to 30.
	 */
	private void updateControls() {
		if (hasInitialPosition && currentLocation != null) {
			if (posInDegrees) {
				curLatText.setText(formatCoordinate(currentLocation.getLatitude(), 1));
				curLonText.setText(formatCoordinate(currentLocation.getLongitude(), 0));
			} else {
				curLatText.setText(Double.toString(currentLocation.getLatitude()));
				curLonText.setText(Double.toString(currentLocation.getLongitude()));
			}
			curPosToggle.setChecked(useCurrentPosition);
		} else {
			curLatText.setText(VoidMoonApplication.getLocalized(this, "notini"));
			curLonText.setText(VoidMoonApplication.getLocalized(this, "Position"));
			curPosToggle.setChecked(false);
			curPosToggle.setEnabled(false);
		}
		curDateToggle.setChecked(useCurrentDate);
		curDateText.setText(dateFormat.format(currentLocation != null ? currentLocation.getTime() : System.currentTimeMillis()));

		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(manualLocation.getTime());

		curTzToggle.setChecked(useCurrentTimeZone);
		TimeZone timeZone = TimeZone.getDefault();
		curTzText.setText(timeZone.getDisplayName());

		updateAllLabels();

		widgetTimeEdit.setText(Double.toString(widgetUpdateMinutes));

		useAnimToggle.setChecked(useAlphaAnim);
		lollipopToggle.setChecked(useExactLollipop);
		useTextToggle.setChecked(useText);
		useBatchToggle.setChecked(useBatch);
		oftenCalcToggle.setChecked(useOftenCalc);
		oldIconsToggle.setChecked(useOldIcons);
		useSubTextToggle.setChecked(useSubText);
		alertExitToggle.setChecked(alertOnExit);

		showVocToggle.setChecked(showVocNotifs);
		showNakToggle.setChecked(showNakNotifs);
		unclNakToggle.setChecked(unclNak);
		unclSunToggle.setChecked(unclSun);
		showTatToggle.setChecked(showTatNotifs);
		showPlhsToggle.setChecked(showPlhsNotifs);
		justSeptenerToggle.setChecked(justSeptener);
		clearNotsToggle.setChecked(clearNotsAfterPress);
		unclVocToggle.setChecked(unclVoc);
		unclTatToggle.setChecked(unclTat);
		unclPlhsToggle.setChecked(unclPlhs);
		posInDegToggle.setChecked(posInDegrees);
		apasBefPritToggle.setChecked(apasBefPrit);
		fullTattvaToggle.setChecked(fullTattva);
		updateNotifsToggle.setChecked(updateNotifs);
		showBgToggle.setChecked(VoidMoonApplication.showAds);
		forceStartToggle.setChecked(forceStart);
		autoLoadToggle.setChecked(autoLoadState);

		viewVocToggle.setChecked(showVocInMain);
		viewTatToggle.setChecked(showTatInMain);
		viewPlhsToggle.setChecked(showPlhsInMain);
		viewNakToggle.setChecked(showNakInMain);
		viewMdToggle.setChecked(showMdInMain);
		viewSunDayToggle.setChecked(showSunDayInMain);
		gpsSourceToggle.setChecked(useGpsPosition);
		hideNoPosToggle.setChecked(hideNoPosition);

		showPhasesToggle.setChecked(showPhasesNots);
		showLunarDaysToggle.setChecked(showLunarDaysNots);
		showSunDaysToggle.setChecked(showSunDaysNots);
		unclPhasesToggle.setChecked(unclPhasesNots);
		unclLunarDaysToggle.setChecked(unclLunarDaysNots);
		firstSundayToggle.setChecked(firstSunday);
		useIndiaToggle.setChecked(useIndia);

		useLightVibroToggle.setChecked(useLightVibro);
		useVibroTattvasToggle.setChecked(useVibroTattvas);
		useVibroPlhsToggle.setChecked(useVibroPlhs);
		nightModeToggle.setChecked(nightMode);
		wakeupToggle.setChecked(wakeup);
		wakeupTattvasToggle.setChecked(wakeupTattvas);
		wakeupPlhsToggle.setChecked(wakeupPlhs);
	}

	/**
	 * This renders a decimal angle as degrees, minutes and seconds, for both axes. Seconds are
	 * truncated to hundredths, not rounded. For example, 55.755833
	 * gives 55 degrees; 0.755833*60 = 45.35 gives 45 minutes; the remaining 0.005833 degrees *3600
	 * = 20.9988 becomes 20.99. The result is 55° 45' 20.99" plus the name.
	 */
	private String formatCoordinate(double coordinate, int type) {
		double absCoordinate = Math.abs(coordinate);
		long degrees = (long) (absCoordinate);
		absCoordinate -= degrees;
		long minutes = (long) (60.0 * absCoordinate);
		absCoordinate -= minutes / 60.0;
		double seconds = (long) (3600 * absCoordinate * 100) / 100.0;// без округления до 0,01
		String hemisphere = "";

		// Type 0 is a longitude and gets an east or west name, type 1 a latitude with a north or
		// south name; any other type gets no name. Only values above zero take entry 0, so exactly
		// 0 takes entry 1.
		if (type == 0)
			hemisphere += (coordinate > 0 ? ewNames[0] : ewNames[1])+"";
		if (type == 1)
			hemisphere += (coordinate > 0 ? nsNames[0] : nsNames[1])+"";

		// Minutes and seconds below 10 get a leading zero, so 5 minutes and 7.5 seconds print as
		// 05' and 07.5".
		return Long.toString(degrees)+"° "+
				(minutes < 10 ? "0" : "")+Long.toString(minutes)+"' "+
				(seconds < 10 ? "0" : "")+Double.toString(seconds)+"\" "+
				hemisphere;
	}

	/**
	 * Splits both axes into degrees, minutes, truncated seconds and a hemisphere flag, in the
	 * order latitude degrees, minutes, seconds and flag, then the same four for longitude;
	 * setPositionFromDegrees reads the same layout. For latitude -33.5 the first four values are
	 * 33, 30, 0.0 and 1: 0.5 degrees is 30 minutes with nothing left, and the sign is negative.
	 */
	private double[] splitCoordinates(Location location) {
		double absLatitude = Math.abs(location.getLatitude());
		double latDegCurrent = (long) (absLatitude);
		absLatitude -= latDegCurrent;
		double latMinCurrent = (long) (60.0 * absLatitude);
		absLatitude -= latMinCurrent / 60.0;
		double latSecCurrent = (long) (3600 * absLatitude * 100) / 100.0;// без округления до 0,01
		int latHemisphereLocal = (location.getLatitude() < 0) ? 1 : 0;

		double absLongitude = Math.abs(location.getLongitude());
		double lonDegCurrent = (long) (absLongitude);
		absLongitude -= lonDegCurrent;
		double lonMinCurrent = (long) (60.0 * absLongitude);
		absLongitude -= lonMinCurrent / 60.0;
		double lonSecCurrent = (long) (3600 * absLongitude * 100) / 100.0;// без округления до 0,01
		int lonHemisphereLocal = (location.getLongitude() < 0) ? 1 : 0;
		return new double[]{latDegCurrent, latMinCurrent, latSecCurrent, latHemisphereLocal,
				lonDegCurrent, lonMinCurrent, lonSecCurrent, lonHemisphereLocal};
	}

	/**
	 * Pulls the last control states into fields before savePreferences. With a stored initial
	 * position, the current-position texts are parsed as plain doubles into currentLocation; text
	 * that Double.parseDouble rejects, such as the degree form, sets both values to 0. The widget
	 * text is parsed as a double and truncated, so 45.7 gives 45, and unparsable text resets it to
	 * 30.
	 */
	private void readControls() {
		if (hasInitialPosition) {
			// A null location or a missing permission gets a fresh Location with an empty provider
			// name, so the setters below have an object to write to.
			if (currentLocation == null || !hasLocationPermission) {
				currentLocation = new Location("");
			}

			try {
				currentLocation.setLatitude(Double.parseDouble(curLatText.getText().toString()));
				currentLocation.setLongitude(Double.parseDouble(curLonText.getText().toString()));
			} catch (NumberFormatException e) {
				currentLocation.setLatitude(0);
				currentLocation.setLongitude(0);
			}
		} else if (currentLocation != null) {
			currentLocation.setLatitude(0);
			currentLocation.setLongitude(0);
		}

		useCurrentPosition=curPosToggle.isChecked();
		useCurrentDate=curDateToggle.isChecked();
		useCurrentTimeZone=curTzToggle.isChecked();

		// The hemisphere flags come from the sign of displayLocation; zero counts as the positive
		// hemisphere.
		latHemisphere = displayLocation.getLatitude() < 0 ? 1 : 0;
		lonHemisphere = displayLocation.getLongitude() < 0 ? 1 : 0;

		try{
			widgetUpdateMinutes=(long)Double.parseDouble(widgetTimeEdit.getText().toString());
		} catch(NumberFormatException e) {
			widgetUpdateMinutes=30;
		}
		useAlphaAnim=useAnimToggle.isChecked();
		useExactLollipop=lollipopToggle.isChecked();
		alertOnExit=alertExitToggle.isChecked();
		useOftenCalc=oftenCalcToggle.isChecked();
		useBatch=useBatchToggle.isChecked();
		useOldIcons=oldIconsToggle.isChecked();
		useSubText=useSubTextToggle.isChecked();
		useText=useTextToggle.isChecked();
		showVocNotifs=showVocToggle.isChecked();
		showNakNotifs=showNakToggle.isChecked();
		unclNak=unclNakToggle.isChecked();
		unclSun=unclSunToggle.isChecked();
		showTatNotifs=showTatToggle.isChecked();
		showPlhsNotifs=showPlhsToggle.isChecked();
		justSeptener=justSeptenerToggle.isChecked();
		VoidMoonApplication.showAds=showBgToggle.isChecked();
		forceStart=forceStartToggle.isChecked();
		autoLoadState=autoLoadToggle.isChecked();
		showVocInMain=viewVocToggle.isChecked();
		showTatInMain=viewTatToggle.isChecked();
		showPlhsInMain=viewPlhsToggle.isChecked();
		showNakInMain=viewNakToggle.isChecked();
		showMdInMain=viewMdToggle.isChecked();
		showSunDayInMain=viewSunDayToggle.isChecked();
		useGpsPosition=gpsSourceToggle.isChecked();
		hideNoPosition=hideNoPosToggle.isChecked();
	}

	/**
	 * Rebuilds displayLocation and the degree fields from an array laid out as in
	 * splitCoordinates. Latitude parts 33, 30 and 0.0 with flag 1 give -(33 + 30/60 + 0/3600) =
	 * -33.5; longitude parts 151, 12 and 36.0 with flag 0 give 151 + 0.2 + 0.01 = 151.21. Degrees
	 * and minutes are cast to int, so any fraction in them is dropped.
	 */
	private void setPositionFromDegrees(double[] posData) {
		latDeg=(int)posData[0];
		double latitude=0.0+latDeg;
		latMin=(int)posData[1];
		latitude+=latMin/60.0;
		latSec=posData[2];
		latitude+=latSec/3600.0;
		lonDeg=(int)posData[4];
		double longitude=0.0+lonDeg;
		lonMin=(int)posData[5];
		longitude+=lonMin/60.0;
		lonSec=posData[6];
		longitude+=lonSec/3600.0;

		latHemisphere=(int)posData[3];
		lonHemisphere=(int)posData[7];

		displayLocation.setLatitude((latHemisphere==0?1.0:-1.0)*latitude);
		displayLocation.setLongitude((lonHemisphere==0?1.0:-1.0)*longitude);
	}

	@Override
	public void onClick(View view) {
		Intent intent=new Intent();
		switch(view.getId()){
			case R.id.btnbck:
				setResult(RESULT_CANCELED);
				finish();
				break;
			// readControls must run before savePreferences so that edits not yet copied, such as
			// the widget minutes text, are included. Day events are reloaded only when the
			// septener choice differs from the value loaded at start.
			case R.id.btnSave:
				readControls();
				savePreferences();
				if(justSeptenerSaved!=justSeptener) VoidMoonApplication.loadDayEvents(this, justSeptener);
				if(scaleChanged) intent.putExtra("SCALEFACTOR", true);
				if(needsRefresh) intent.putExtra("FORCERESTART", 1);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.btnopenpos:
				// Degree mode gives the picker the eight-part split of displayLocation and gets
				// the result back through setCoordinatesExt; decimal mode gives it the latitude
				// and longitude of manualLocation and gets them back through setCoordinates.
				if (posInDegrees) {
					double[] posData = splitCoordinates(displayLocation);
					pickerDialogs.showCoordinatesExt(this, posData);
				} else {
					double[] coordinates = {
							manualLocation.getLatitude(), manualLocation.getLongitude()
					};
					pickerDialogs.showCoordinates(this, coordinates);
				}
				break;
			case R.id.btnopendate:
				// The picker gets the manual date in the chosen zone with a zero-based month,
				// which setDate later writes back unchanged into Calendar.MONTH.
				calendar = Calendar.getInstance(currentTimeZone());
				calendar.setTimeInMillis(manualLocation.getTime());
				int[] dateItems = {
						calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.YEAR)
				};
				pickerDialogs.showDatePicker(this, dateItems);
				break;
			case R.id.btnopentime:
				// Same conversion for the time picker: the hour in 24-hour form, then minutes and
				// seconds of the manual instant.
				calendar = Calendar.getInstance(currentTimeZone());
				calendar.setTimeInMillis(manualLocation.getTime());
				int[] timeItems = {
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						calendar.get(Calendar.SECOND)
				};
				pickerDialogs.showTimePicker(this, timeItems);
				break;
			case R.id.btntz:
				pickerDialogs.showTimeZone(this, timeZoneIndex);
				break;
			case R.id.btnopenscale:
				// The third argument is 4 divided by the result of VoidMoonApplication.computeScreenDiagonal; a
				// result of 5 gives 0.8.
				pickerDialogs.showTextScale(this, scaleFactor, (float) (4.0 / VoidMoonApplication.computeScreenDiagonal(this, true)));
				break;
			case R.id.BPickbBGColor:
				// The chosen colour is applied to the root layout at once but reaches prefs only
				// through savePreferences on Save; cancelling the picker changes nothing.
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, rootBackgroundColor, new ColorPickerDialog.ColorDialogListener() {
					@Override
					public void onColorSelected(ColorPickerDialog dialog, int value) {
						rootBackgroundColor = value;
						rootLayout.setBackgroundColor(rootBackgroundColor);
					}

					@Override
					public void onCancel(ColorPickerDialog dialog) {

					}
				});
				colorPickerDialog.show();
				break;
			case R.id.showbg_tb:
				// VoidMoonApplication.showAds is a static flag that changes here at once, so leaving
				// with Back does not restore the previous in-memory value.
				VoidMoonApplication.showAds=showBgToggle.isChecked();
				reloadBackground();
				break;
			case R.id.forcestart_tb:
				forceStart=forceStartToggle.isChecked();
				break;
			case R.id.autoload_tb:
				autoLoadState=autoLoadToggle.isChecked();
				break;

			case R.id.justseptener_tb:
				justSeptener=justSeptenerToggle.isChecked();
				break;

			case R.id.TBShowLunarDays:
				showLunarDaysNots=showLunarDaysToggle.isChecked();
				break;
			case R.id.TBShowPhases:
				showPhasesNots=showPhasesToggle.isChecked();
				break;
			case R.id.TBShowSunDays:
				showSunDaysNots=showSunDaysToggle.isChecked();
				break;
			case R.id.TBShowVoC_:
				showVocNotifs=showVocToggle.isChecked();
				break;
			case R.id.TBShowNak:
				showNakNotifs=showNakToggle.isChecked();
				break;
			case R.id.TBShowTats:
				// The click has already checked the toggle, so turning it on opens a confirmation
				// dialog that decides the final state and sets showTatNotifs; turning it off
				// applies at once.
				if(showTatToggle.isChecked()) showTattvaDialog();
				else showTatNotifs=showTatToggle.isChecked();
				break;
			case R.id.TBShowPLHS:
				showPlhsNotifs=showPlhsToggle.isChecked();
				break;
			case R.id.TBclearnots:
				clearNotsAfterPress=clearNotsToggle.isChecked();
				break;
			case R.id.TBunclLunarDays:
				unclLunarDaysNots=unclLunarDaysToggle.isChecked();
				break;
			case R.id.TBunclPhases:
				unclPhasesNots=unclPhasesToggle.isChecked();
				break;
			case R.id.TBunclVoC:
				unclVoc=unclVocToggle.isChecked();
				break;
			case R.id.TBunclNak:
				unclNak=unclNakToggle.isChecked();
				break;
			case R.id.TBunclSun:
				unclSun=unclSunToggle.isChecked();
				break;
			case R.id.TBunclTAT:
				unclTat=unclTatToggle.isChecked();
				break;
			case R.id.TBunclPLHS:
				unclPlhs=unclPlhsToggle.isChecked();
				break;
			case R.id.TBisCurPos:
				useCurrentPosition= curPosToggle.isChecked();
				break;
			case R.id.TBisCurDate:
				useCurrentDate=curDateToggle.isChecked();
				break;
			case R.id.TBisCurTZ:
				useCurrentTimeZone=curTzToggle.isChecked();
				break;
			case R.id.TBisUseAnim:
				useAlphaAnim=useAnimToggle.isChecked();
				break;
			case R.id.TBisUseLollipopTime:
				useExactLollipop=lollipopToggle.isChecked();
				break;
			case R.id.TBisUseText:
				useText=useTextToggle.isChecked();
				needsRefresh=true;
				break;
			case R.id.TbisOftenCalc:
				useOftenCalc=oftenCalcToggle.isChecked();
				break;
			case R.id.TBisUseBatch:
				useBatch=useBatchToggle.isChecked();
				needsRefresh=true;
				break;
			case R.id.TBisUseSubText:
				useSubText=useSubTextToggle.isChecked();
				needsRefresh=true;
				break;
			case R.id.TBuseAlertClickOnExit:
				alertOnExit=alertExitToggle.isChecked();
				break;
			case R.id.TBisUseOldNotIcons:
				useOldIcons=oldIconsToggle.isChecked();
				break;
			case R.id.btnsite:
				openScreen();
				break;
			case R.id.TBisPosInDeg:
				// Rewrites the current-position texts in the new format and relabels every button,
				// so the position button switches its source between displayLocation and
				// manualLocation.
				posInDegrees=posInDegToggle.isChecked();
				if (posInDegrees) {
					if (currentLocation != null) {
						curLatText.setText(formatCoordinate(currentLocation.getLatitude(), 1));
						curLonText.setText(formatCoordinate(currentLocation.getLongitude(), 0));
					}
				} else {
					if (currentLocation != null) {
						curLatText.setText(Double.toString(currentLocation.getLatitude()));
						curLonText.setText(Double.toString(currentLocation.getLongitude()));
					}
				}
				updateAllLabels();
				break;
			case R.id.TBapasbefprit:
				apasBefPrit=apasBefPritToggle.isChecked();
				break;
			case R.id.TBfulltattva:
				fullTattva=fullTattvaToggle.isChecked();
				break;
			case R.id.TBupdatenotifs:
				updateNotifs=updateNotifsToggle.isChecked();
				break;
			case R.id.btnsundeg:
				pickerDialogs.showSunDegree(this, sunDegreeBase);
				break;
			case R.id.btndiskpos:
				pickerDialogs.showDiskPosition(this, diskPosBase);
				break;
			case R.id.btnhemi:
				pickerDialogs.showHemisphere(this, hemisphereBase);
				break;
			case R.id.btnCList:
				// Both city lists use request code 2 and return a CityItem that onActivityResult
				// applies as the manual position and, when it can, as the time zone.
				Intent list = new Intent(this, ACityList.class);
				list.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(list, 2);
				break;
			case R.id.btnCListOnline:
				Intent listOnline = new Intent(this, ACityListOnline.class);
				listOnline.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(listOnline, 2);
				break;
			case R.id.btnGMaps:
				// The map gets the manual position from whichever store matches the format, the
				// current fix or 0.0 when there is none, and the current-position toggle state;
				// its answer returns with request code 0.
				Intent mapIntent = new Intent(this, AGMap.class);
				mapIntent.putExtra("latitudegooglemap", (posInDegrees ? displayLocation.getLatitude() : manualLocation.getLatitude()));
				mapIntent.putExtra("longitudegooglemap", (posInDegrees ? displayLocation.getLongitude() : manualLocation.getLongitude()));
				mapIntent.putExtra("latitudegooglemapcur", currentLocation == null ? 0.0 : currentLocation.getLatitude());
				mapIntent.putExtra("longitudegooglemapcur", currentLocation != null ? currentLocation.getLongitude() : 0.0);
				mapIntent.putExtra("currentpositionormanual", curPosToggle.isChecked());
				startActivityForResult(mapIntent, 0);
				break;
			case R.id.btnrefraction:
				pickerDialogs.showRefraction(this, refractionBase);
				break;
			case R.id.TBuselightvibrosound:
				useLightVibro=useLightVibroToggle.isChecked();
				break;
			case R.id.TBuselightvibrosoundPlHs:
				useVibroPlhs=useVibroPlhsToggle.isChecked();
				break;
			case R.id.TBuselightvibrosoundTattvas:
				useVibroTattvas=useVibroTattvasToggle.isChecked();
				break;
			case R.id.TBnightmode:
				nightMode=nightModeToggle.isChecked();
				break;
			case R.id.TBwakeup:
				wakeup=wakeupToggle.isChecked();
				break;
			case R.id.TBwakeupTattvas:
				wakeupTattvas=wakeupTattvasToggle.isChecked();
				break;
			case R.id.TBwakeupPlHs:
				wakeupPlhs=wakeupPlhsToggle.isChecked();
				break;
			case R.id.btnSetupPLHSNots:
				showPlanetSoundDialog();
				break;
			case R.id.btnSetupTATNots:
				showTatSoundDialog();
				break;
			case R.id.TbfirstSunday:
				firstSunday=firstSundayToggle.isChecked();
				break;
			case R.id.TbUseIndia:
				useIndia=useIndiaToggle.isChecked();
				break;
			case R.id.TbViewInMainViewVoC:
				showVocInMain=viewVocToggle.isChecked();
				break;
			case R.id.TbViewInMainViewTat:
				showTatInMain=viewTatToggle.isChecked();
				break;
			case R.id.TbViewInMainViewPlhs:
				showPlhsInMain=viewPlhsToggle.isChecked();
				break;
			case R.id.TbViewInMainViewNak:
				showNakInMain=viewNakToggle.isChecked();
				break;
			case R.id.TbViewInMainViewMD:
				showMdInMain=viewMdToggle.isChecked();
				break;
			case R.id.TbViewInMainViewSunDay:
				showSunDayInMain=viewSunDayToggle.isChecked();
				break;
			case R.id.TbPositionSourseGPS:
				useGpsPosition=gpsSourceToggle.isChecked();
				break;
			case R.id.TbHideNoPosMSG:
				hideNoPosition=hideNoPosToggle.isChecked();
				needsRefresh=true;
				break;
			case R.id.btnopenalang:
				// The language screen's result is handled in onActivityResult: a FORCERESTART of 1
				// makes this screen finish with the same extra, without saving its own edits.
				intent=new Intent(this, ALanguages.class);
				startActivityForResult(intent, ASummary.requestSettings);
				break;
			default:
				random.nextInt(100);
				// sound toggles from the planet and tattva dialogs carry their index as a tag
				if(((Integer)view.getTag(R.id.TAG_0))!=null){
					// The tag carries the toggle's index, and showPlanetSoundDialog fills
					// planetSounds before attaching these toggles, so the index is within the
					// list. The change takes effect at once; Yes, No or Back only decide whether
					// it is kept.
					int val=((ToggleButton)view).isChecked()?1:0;
					planetSounds.set((Integer)view.getTag(R.id.TAG_0), val);
				}
				else if(((Integer)view.getTag(R.id.TAG_1))!=null){
					int val=((ToggleButton)view).isChecked()? 1:0;
					tatSounds.set((Integer)view.getTag(R.id.TAG_1), val);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK) {
			double latitude=0.0;
			double longitude=0.0;
			switch(requestCode) {
				case ASummary.requestSettings:
					if(data.hasExtra("FORCERESTART")&&data.getIntExtra("FORCERESTART", 0)==1) {
						Intent intent=new Intent();
						intent.putExtra("FORCERESTART", 1);
						setResult(RESULT_OK, intent);
						finish();
					}
					return;
				case 0:
					latitude=data.getDoubleExtra("latitudegooglemap", 0.0);
					longitude=data.getDoubleExtra("longitudegooglemap", 0.0);
					break;
				case 2:
					{
						// The city's zone becomes the current-zone choice when it equals the
						// device default. Otherwise manual zone mode is set and timeZoneIndex
						// follows the city's ID, staying unchanged if that ID is not in
						// timeZoneIds.
						fullData=(CityItem)data.getParcelableExtra("fulldata");
						latitude = fullData.getLatitude();
						longitude = fullData.getLongitude();
						if(TimeZone.getDefault().getID().equals(fullData.getTimeZoneId())) {
							useCurrentTimeZone = true;
							curTzText.setText(fullData.getTimeZoneId());
						} else {
							useCurrentTimeZone = false;
							int index = timeZoneIds.indexOf(fullData.getTimeZoneId());
							if (index >= 0) {
								timeZoneIndex = index;
							}
						}
						curTzToggle.setChecked(useCurrentTimeZone);
					}
					useCurrentPosition = false;
					curPosToggle.setChecked(useCurrentPosition);
					break;
			}
			// Same split as splitCoordinates, except that zero and positive values both give flag
			// 0. For 10.5 the parts are 10 degrees, 30 minutes and 0.0 seconds.
			if(posInDegrees) {
				double latAbsolute = Math.abs(latitude);
				long latDegLocal = (long) latAbsolute;
				latAbsolute -= latDegLocal;
				long latMinLocal = (long) (60.0 * latAbsolute);
				latAbsolute -= latMinLocal / 60.0;
				double latSecLocal = (long) (3600 * latAbsolute * 100) / 100.0;// без округления до 0,01
				latHemisphere = (latitude >= 0) ? 0 : 1;
				latDeg = (int)latDegLocal;
				latMin = (int)latMinLocal;
				latSec = latSecLocal;

				double lonAbsolute = Math.abs(longitude);
				long lonDegLocal = (long) lonAbsolute;
				lonAbsolute -= lonDegLocal;
				long lonMinLocal = (long) (60.0 * lonAbsolute);
				lonAbsolute -= lonMinLocal / 60.0;
				double lonSecLocal = (long) (3600 * lonAbsolute * 100) / 100.0;// без округления до 0,01
				lonHemisphere = (longitude >= 0) ? 0 : 1;
				lonDeg = (int)lonDegLocal;
				lonMin = (int)lonMinLocal;
				lonSec = lonSecLocal;

				displayLocation.setLatitude(latitude);
				displayLocation.setLongitude(longitude);
			} else {
				manualLocation.setLatitude(latitude);
				manualLocation.setLongitude(longitude);
			}
			useCurrentPosition=false;
			curPosToggle.setChecked(useCurrentPosition);
			updateAllLabels();
		}
	}

	/**
	 * Builds currentLocation, manualLocation and displayLocation and fills every setting field,
	 * falling back to the field's initial value or a literal when a key is absent. Coordinates are
	 * stored as longs scaled by 10000000, so a stored 555000000 reads back as 55.5.
	 * currentLocation takes the current clock as its time; manualLocation takes the stored date_
	 * value, or now.
	 */
	private void loadSettings() {
		currentLocation = new Location("InnerValues");
		currentLocation.setLatitude(((double) this.prefs.getLong("latitude_", 0)) / 10000000);
		currentLocation.setLongitude(((double)this.prefs.getLong("longitude_", 0))/10000000);
		currentLocation.setTime(System.currentTimeMillis());
		manualLatitude = ((double)this.prefs.getLong("latitude_man",0))/10000000;
		manualLongitude = ((double)this.prefs.getLong("longitude_man",0))/10000000;
		manualLocation = new Location("InnerValues");
		manualLocation.setLatitude(manualLatitude);
		manualLocation.setLongitude(manualLongitude);
		manualLocation.setTime(this.prefs.getLong("date_",System.currentTimeMillis()));
		timeZoneIndex=this.prefs.getInt("timezone", timeZoneIndex);
		sunDegreeBase=this.prefs.getInt("SUNDEGBASE", 0);
		diskPosBase=this.prefs.getInt("DISKPOSBASE", 0);
		hemisphereBase=this.prefs.getInt("HEMISPHEREBASE", 0);
		refractionBase=this.prefs.getInt("REFRACTIONBASE", 1);
		scaleFactor=this.prefs.getFloat("SCALEFACTOR", 1.0f);
		useCurrentPosition=this.prefs.getBoolean("NOTislocman", true);
		useCurrentDate=this.prefs.getBoolean("NOTisdateman", true);
		useCurrentTimeZone=this.prefs.getBoolean("NOTistzman", true);
		hasInitialPosition=this.prefs.getBoolean("haspositionini", false);
		widgetUpdateMinutes=this.prefs.getLong("widgettimeupdate",widgetUpdateMinutes);

		useAlphaAnim=this.prefs.getBoolean("USEALPHAANIM", true);
		// The default false here overrides the field initializer VoidMoonApplication.isLollipop whenever
		// prefs are loaded.
		useExactLollipop=this.prefs.getBoolean("USEEXACTLOLLIPOP", false);
		useText=this.prefs.getBoolean("USETEXT", false);
		useOftenCalc=this.prefs.getBoolean("USEOFTENCALC", true);
		useBatch=this.prefs.getBoolean("USEBATCH", true);
		useOldIcons=this.prefs.getBoolean("USEOLDICONS", false);
		useSubText=this.prefs.getBoolean("USESUBTEXT", false);
		alertOnExit=this.prefs.getBoolean("USEALERTEXIT", false);
		showVocNotifs=this.prefs.getBoolean("showvocnots", true);
		showNakNotifs=this.prefs.getBoolean("shownaksnots", false);
		showTatNotifs=this.prefs.getBoolean("showtatnots", false);
		showPlhsNotifs=this.prefs.getBoolean("showplhsnots", false);
		clearNotsAfterPress=this.prefs.getBoolean("clearnotificationsaftertheyarepressed", false);
		justSeptener=this.prefs.getBoolean("showjustseptenerplanets", true);
		// Kept as loaded, so Save can tell whether the septener choice changed and day events need
		// reloading.
		justSeptenerSaved=justSeptener;
		unclVoc=this.prefs.getBoolean("unclearablemsgvm", false);
		unclTat=this.prefs.getBoolean("unclearablemsgtat", false);
		unclPlhs=this.prefs.getBoolean("unclearablemsgplhs", false);
		unclNak=this.prefs.getBoolean("unclearablemsgnak", false);
		unclSun=this.prefs.getBoolean("unclearablemsgsunday", false);

		showPhasesNots=this.prefs.getBoolean("showphasesnots", showPhasesNots);
		showLunarDaysNots=this.prefs.getBoolean("showlunardaysnots", showLunarDaysNots);
		showSunDaysNots=this.prefs.getBoolean("showsundaysnots", showSunDaysNots);
		unclPhasesNots=this.prefs.getBoolean("unclearablemsgphases", unclPhasesNots);
		unclLunarDaysNots=this.prefs.getBoolean("unclearablemsglunarday", unclLunarDaysNots);
		// Without a stored firstsunday key, the default follows the locale: true when Calendar
		// reports Sunday as the first day of the week.
		firstSunday=Calendar.getInstance().getFirstDayOfWeek()== Calendar.SUNDAY;
		firstSunday=this.prefs.getBoolean("firstsunday", firstSunday);
		useIndia=this.prefs.getBoolean("USEINDIA", useIndia);

		useLightVibro=this.prefs.getBoolean("USELIGHTVIBROSOUND201603131907", useLightVibro);
		useVibroTattvas=this.prefs.getBoolean("USELIGHTVIBROSOUNDTAT201603131907", useVibroTattvas);
		useVibroPlhs=this.prefs.getBoolean("USELIGHTVIBROSOUNDPLHS201603131907", useVibroPlhs);
		nightMode=this.prefs.getBoolean("NIGHTMODE", nightMode);
		wakeup=this.prefs.getBoolean("WAKEUP20161123",wakeup);
		wakeupTattvas=this.prefs.getBoolean("WAKEUPTAT20161123", wakeupTattvas);
		wakeupPlhs=this.prefs.getBoolean("WAKEUPPLHS20161123", wakeupPlhs);

		posInDegrees=this.prefs.getBoolean("posindegrees", posInDegrees);
		// The stored value goes straight into the static application flag, not into a field of
		// this activity.
		VoidMoonApplication.showAds=this.prefs.getBoolean("showbgimages",VoidMoonApplication.showAds);
		apasBefPrit=this.prefs.getBoolean("apasbefprit", apasBefPrit);
		fullTattva=this.prefs.getBoolean("FULLTATTVA", fullTattva);
		updateNotifs=this.prefs.getBoolean("UPDATENOTIFIS",updateNotifs);
		forceStart=this.prefs.getBoolean("forcestart",forceStart);
		autoLoadState=this.prefs.getBoolean("autoloadstate", autoLoadState);

		showVocInMain=this.prefs.getBoolean("SHOWVOC20160306", showVocInMain);
		showTatInMain=this.prefs.getBoolean("SHOWTAT20160306", showTatInMain);
		showPlhsInMain=this.prefs.getBoolean("SHOWPLHS20160306", showPlhsInMain);
		showNakInMain=this.prefs.getBoolean("SHOWNAK20160306", showNakInMain);
		showMdInMain=this.prefs.getBoolean("SHOWPHASES20160306", showMdInMain);
		showSunDayInMain=this.prefs.getBoolean("SHOWSUNDAY20160306", showSunDayInMain);

		// The degree-form position is rebuilt from its parts. Latitude parts 55 and 45 with a
		// stored 2099, which is 20.99 seconds, give 55 + 0.75 + 0.0058306 = 55.7558306, negated
		// when the hemisphere flag is 1.
		latHemisphere=this.prefs.getInt("latitudehemisphere", 0);
		latDeg=this.prefs.getInt("latitudedeg", 0);
		latMin=this.prefs.getInt("latitudemin",0);
		latSec=((double)this.prefs.getLong("latitudesec", 0))/100;
		lonHemisphere=this.prefs.getInt("longitudehemisphere",0);
		lonDeg=this.prefs.getInt("longitudedeg",0);
		lonMin=this.prefs.getInt("longitudemin", 0);
		lonSec=((double)this.prefs.getLong("longitudesec", 0))/100;
		lonDecimal=0.0+lonDeg;
		lonDecimal+=lonMin/60.0;
		lonDecimal+=lonSec/3600.0;
		lonDecimal*=lonHemisphere==0?1.0:-1.0;
		latDecimal=0.0+latDeg;
		latDecimal+=latMin/60.0;
		latDecimal+=latSec/3600.0;
		latDecimal*=latHemisphere==0?1.0:-1.0;

		useGpsPosition=this.prefs.getBoolean("INITIALIZEGPS20160306", useGpsPosition);
		hideNoPosition=this.prefs.getBoolean("HIDENOPOS", hideNoPosition);

		displayLocation = new Location("InnerValues");
		displayLocation.setLatitude(latDecimal);
		displayLocation.setLongitude(lonDecimal);
	}

	/**
	 * This mirrors loadSettings key by key. The current-position keys latitude_, longitude_
	 * and haspositionini are read there but not written here.
	 */
	private void savePreferences() {
		// Writes the same keys loadSettings reads and commits synchronously, so the values are on
		// disk before onClick finishes the activity.
		SharedPreferences.Editor edt=prefs.edit();

		// Multiplying by 10000000 and casting truncates toward zero, so 55.12345678 is stored as
		// 551234567 and the eighth decimal is lost.
		edt.putLong("latitude_man", (long)(manualLocation.getLatitude()*10000000));
		edt.putLong("longitude_man", (long)(manualLocation.getLongitude()*10000000));
		edt.putLong("date_", manualLocation.getTime());
		edt.putBoolean("NOTislocman", useCurrentPosition);
		edt.putBoolean("NOTisdateman", useCurrentDate);
		// Values below 10 are raised to 10 before storing: 5 is saved as 10, while 30 stays 30.
		edt.putLong("widgettimeupdate", widgetUpdateMinutes>10?widgetUpdateMinutes:10);
		edt.putInt("rootbackgroundcolorambil", rootBackgroundColor);

		edt.putInt("timezone", timeZoneIndex);
		edt.putInt("SUNDEGBASE", sunDegreeBase);
		edt.putInt("DISKPOSBASE", diskPosBase);
		edt.putInt("HEMISPHEREBASE",hemisphereBase);
		edt.putInt("REFRACTIONBASE", refractionBase);
		edt.putFloat("SCALEFACTOR", scaleFactor);
		edt.putBoolean("NOTistzman", useCurrentTimeZone);
		edt.putBoolean("USEALPHAANIM", useAlphaAnim);
		edt.putBoolean("USEEXACTLOLLIPOP", useExactLollipop);
		edt.putBoolean("USETEXT", useText);
		edt.putBoolean("USEBATCH", useBatch);
		edt.putBoolean("USEOFTENCALC", useOftenCalc);
		edt.putBoolean("USEOLDICONS", useOldIcons);
		edt.putBoolean("USESUBTEXT", useSubText);
		edt.putBoolean("USEALERTEXIT", alertOnExit);

		edt.putBoolean("showvocnots", showVocNotifs);
		edt.putBoolean("shownaksnots",showNakNotifs);
		edt.putBoolean("showtatnots",showTatNotifs);
		edt.putBoolean("showplhsnots",showPlhsNotifs);
		edt.putBoolean("showjustseptenerplanets",justSeptener);
		edt.putBoolean("clearnotificationsaftertheyarepressed",clearNotsAfterPress);
		edt.putBoolean("unclearablemsgvm", unclVoc);
		edt.putBoolean("unclearablemsgnak", unclNak);
		edt.putBoolean("unclearablemsgsunday", unclSun);
		edt.putBoolean("unclearablemsgtat", unclTat);
		edt.putBoolean("unclearablemsgplhs", unclPlhs);

		edt.putBoolean("posindegrees", posInDegrees);
		edt.putBoolean("showbgimages", VoidMoonApplication.showAds);
		edt.putBoolean("showphasesnots", showPhasesNots);
		edt.putBoolean("showlunardaysnots", showLunarDaysNots);
		edt.putBoolean("showsundaysnots", showSunDaysNots);
		edt.putBoolean("unclearablemsgphases", unclPhasesNots);
		edt.putBoolean("unclearablemsglunarday", unclLunarDaysNots);
		edt.putBoolean("firstsunday", firstSunday);
		edt.putBoolean("USEINDIA", useIndia);

		edt.putBoolean("USELIGHTVIBROSOUND201603131907", useLightVibro);
		edt.putBoolean("USELIGHTVIBROSOUNDTAT201603131907",useVibroTattvas);
		edt.putBoolean("USELIGHTVIBROSOUNDPLHS201603131907", useVibroPlhs);
		edt.putBoolean("NIGHTMODE", nightMode);
		edt.putBoolean("WAKEUP20161123", wakeup);
		edt.putBoolean("WAKEUPTAT20161123", wakeupTattvas);
		edt.putBoolean("WAKEUPPLHS20161123", wakeupPlhs);
		edt.putBoolean("apasbefprit", apasBefPrit);
		edt.putBoolean("FULLTATTVA", fullTattva);
		edt.putBoolean("UPDATENOTIFIS", updateNotifs);
		edt.putBoolean("forcestart", forceStart);
		edt.putBoolean("autoloadstate", autoLoadState);
		edt.putBoolean("INITIALIZEGPS20160306", useGpsPosition);
		edt.putBoolean("HIDENOPOS", hideNoPosition);

		edt.putBoolean("SHOWVOC20160306", showVocInMain);
		edt.putBoolean("SHOWTAT20160306", showTatInMain);
		edt.putBoolean("SHOWPLHS20160306", showPlhsInMain);
		edt.putBoolean("SHOWNAK20160306", showNakInMain);
		edt.putBoolean("SHOWPHASES20160306", showMdInMain);
		edt.putBoolean("SHOWSUNDAY20160306", showSunDayInMain);

		edt.putInt("latitudehemisphere", latHemisphere);
		edt.putInt("latitudedeg", latDeg);
		edt.putInt("latitudemin",latMin);
		// Seconds are stored as truncated hundredths in a long: 12.5 seconds becomes 1250, which
		// loadSettings divides by 100 again.
		edt.putLong("latitudesec", (long) (latSec*100));
		edt.putInt("longitudehemisphere",lonHemisphere);
		edt.putInt("longitudedeg", lonDeg);
		edt.putInt("longitudemin", lonMin);
		edt.putLong("longitudesec", (long) (lonSec*100));

		// A list stays empty until its dialog has been opened, so sound keys are written only
		// after that. A filled list must hold at least planetCount or 48 entries for these loops.
		if(planetSounds.size()>0) {
			for(int i=0; i<planetCount; i++) {
				edt.putInt("PLANETSOUND"+i, planetSounds.get(i));
			}
		}
		if(tatSounds.size()>0) {
			for(int i=0; i<48; i++) {
				edt.putInt("TATSOUND"+i, tatSounds.get(i));
			}
		}
		edt.commit();
	}

	/**
	 * Selects the device default zone in the spinner when its ID appears in timeZoneIds; otherwise
	 * the spinner keeps its selection.
	 */
	private void selectCurrentTimeZone(Spinner timeZoneSpinner) {
		int currentTimeZoneIndex = timeZoneIds.indexOf(TimeZone.getDefault().getID());
		if (currentTimeZoneIndex >= 0) {
			timeZoneSpinner.setSelection(currentTimeZoneIndex);
		}
	}

	/**
	 * Builds the planet sound dialog from the oplhs layout. Until the first Yes, each opening
	 * reloads the flags from prefs, each defaulting to 1; after it, the in-memory flags are shown.
	 * A copy is taken before showing, so No and Back return to the state at opening, while Yes
	 * keeps the clicks made in the dialog.
	 */
	private void showPlanetSoundDialog() {
		View planetDialogView = View.inflate(this, R.layout.oplhs, null);
		TextView dayText = (TextView) planetDialogView.findViewById(R.id.tvDay);
		TextView nightText = (TextView) planetDialogView.findViewById(R.id.tvNight);

		TextView tv = (TextView) planetDialogView.findViewById(R.id.tv);
		tv.setText(VoidMoonApplication.getLocalized(this, "PickExplPopUpButton"));
		dayText.setText(VoidMoonApplication.getLocalized(this, "day"));
		nightText.setText(VoidMoonApplication.getLocalized(this, "night"));

		planetToggles.clear();
		if(!planetConfirmed) {
			planetSounds.clear();
		}
		for (int i = 0; i < planetCount; i++) {
			if(!planetConfirmed) {
				int val = prefs.getInt("PLANETSOUND" + i, 1);
				planetSounds.add(val);
			}

			// Toggle ids come from AstroTables.planetToggleId. The TAG_0 index routes clicks to
			// the default branch of onClick, which updates planetSounds at that index.
			ToggleButton tgb = (ToggleButton) planetDialogView.findViewById(AstroTables.planetToggleId(i));
			tgb.setTag(R.id.TAG_0, i);
			tgb.setOnClickListener(this);
			tgb.setChecked(planetSounds.get(i)==1);
			planetToggles.add(tgb);
		}
		planetSoundsBackup.clear();
		for(int i=0; i<planetSounds.size(); i++) planetSoundsBackup.add(planetSounds.get(i));
		planetSoundDialog = new AlertDialog.Builder(this).create();
		planetSoundDialog.setView(planetDialogView);
		planetSoundDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						applyPlanetSounds();
						dialog.dismiss();
					}
				}
		);
		planetSoundDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						restorePlanetSounds();
						dialog.dismiss();
					}
				}
		);
		// Back acts as No once, when the key is released: it restores the snapshot and dismisses
		// the dialog. Every other key is consumed.
		planetSoundDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
					restorePlanetSounds();
					dialog.dismiss();
					return true;
				}
				return true;
			}
		});
		planetSoundDialog.show();
	}

	/**
	 * Copies the snapshot back over planetSounds and then empties the snapshot. Before the first
	 * Yes it also drops the toggle references; planetConfirmed is left as it was.
	 */
	protected void restorePlanetSounds() {
		if(!planetConfirmed) {
			planetConfirmed=false;
			planetToggles.clear();
		}
		planetSounds.clear();
		for(int i=0; i<planetSoundsBackup.size(); i++) planetSounds.add(planetSoundsBackup.get(i));
		planetSoundsBackup.clear();
	}

	/**
	 * Marks the flags as accepted so later openings reuse them; they reach prefs only when Save
	 * calls savePreferences.
	 */
	protected void applyPlanetSounds() {
		planetConfirmed=true;
	}

	/**
	 * Builds the tattva sound dialog with one table row per tattva that belongs to the active
	 * group. All 48 flags are loaded or kept whatever the group, so entries without a row keep
	 * their values and are still saved.
	 */
	private void showTatSoundDialog() {
		View tatDialogView = View.inflate(this, R.layout.otat, null);
		TableLayout tl=(TableLayout)tatDialogView.findViewById(R.id.tl);
		TextView tvonoff=(TextView)tatDialogView.findViewById(R.id.tvOnOff);
		tvonoff.setText(VoidMoonApplication.getLocalized(this,"empty"));
		TextView tv = (TextView) tatDialogView.findViewById(R.id.tv);
		tv.setText(VoidMoonApplication.getLocalized(this, "PickExplPopUpButton"));

		tatToggles.clear();
		if(!tatConfirmed) {
			tatSounds.clear();
		}
		for (int i = 0; i < 48; i++) {
			if(!tatConfirmed) {
				int val = prefs.getInt("TATSOUND" + i, 1);
				tatSounds.add(val);
			}
			int tattvaType;
			boolean avail=false;
			// The group index depends on two settings: without full tattva it is 1 when
			// apasBefPrit is true and 0 otherwise; with full tattva it is 3 or 2 in the same way.
			if(!fullTattva)
				tattvaType=apasBefPrit?1:0;
			else
				tattvaType=apasBefPrit?3:2;
			// Linear search of the group for index i; a row is added only when i appears in it.
			for(int j=0; j<AstroTables.tattvaGroups[tattvaType].length; j++) {
				if(AstroTables.tattvaGroups[tattvaType][j]==i) {
					avail=true;
					break;
				}
			}
			if(avail) {
				TableRow tr = new TableRow(this);
				ImageView iv=new ImageView(this);
				iv.setImageDrawable(VoidMoonApplication.getDrawableCompat(this, AstroTables.tattvaIcons[i]));
				tr.addView(iv);
				ToggleButton tgb = new ToggleButton(this);
				// TAG_1 carries the tattva index, so onClick's default branch updates tatSounds at
				// that position.
				tgb.setTag(R.id.TAG_1, i);
				tgb.setOnClickListener(this);
				tgb.setChecked(tatSounds.get(i)==1);
				tr.addView(tgb);
				tatToggles.add(tgb);
				tl.addView(tr);
			}
		}
		tatSoundsBackup.clear();
		for(int i=0; i<tatSounds.size(); i++) tatSoundsBackup.add(tatSounds.get(i));
		tatSoundDialog = new AlertDialog.Builder(this).create();
		tatSoundDialog.setView(tatDialogView);
		tatSoundDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						applyTatSounds();
						dialog.dismiss();
					}
				}
		);
		tatSoundDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						restoreTatSounds();
						dialog.dismiss();
					}
				}
		);
		tatSoundDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
					restoreTatSounds();
					dialog.dismiss();
					return true;
				}
				return true;
			}
		});
		tatSoundDialog.show();
	}

	/**
	 * Same restore as restorePlanetSounds, applied to the tattva flags and toggles.
	 */
	protected void restoreTatSounds() {
		if(!tatConfirmed) {
			tatConfirmed=false;
			tatToggles.clear();
		}
		tatSounds.clear();
		for(int i=0; i<tatSoundsBackup.size(); i++) tatSounds.add(tatSoundsBackup.get(i));
		tatSoundsBackup.clear();
	}

	/**
	 * Marks the tattva flags as accepted for later openings; prefs change only on Save.
	 */
	protected void applyTatSounds() {
		tatConfirmed=true;
	}

	/**
	 * Static, so the last instance to run initLocation sets the manager that every instance uses.
	 */
	private static LocationManager locationManager;

	/**
	 * Creates a GPS listener only when GPS is chosen as position source, and always a network
	 * listener; both receive this activity as context and as LocationReceiver.
	 */
	public void initLocation() {
		if (useGpsPosition) {
			gpsListener = new LocationSaver(this, this);
		}
		networkListener = new LocationSaver(this, this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// This replaces the currentLocation loaded from prefs in loadSettings with the last
		// network fix, or with null when the permission flag is false. updateControls has already
		// run on the prefs value. The refresh timer repaints only while currentLocation is
		// non-null, so with null the prefs-based text stays on screen.
		currentLocation = hasLocationPermission ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
	}

	@Override
	protected void startAlphaAnim() {}

	@Override
	protected void stopAlphaAnim() {}

	/**
	 * Registers listeners only with permission and only for enabled providers, asking for updates
	 * at least 5000 ms and 1 metre apart. GPS is requested only when it is chosen and initLocation
	 * created its listener.
	 */
	private void requestLocationUpdates() {
		if (hasLocationPermission) {
			if (useGpsPosition && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (gpsListener != null)
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, gpsListener);
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if (networkListener != null)
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, networkListener);
			}
		}
	}

	/**
	 * Unregisters only listeners that exist, and only while the permission flag is true.
	 */
	private void removeLocationUpdates() {
		if (gpsListener != null) {
			if (hasLocationPermission) {
				locationManager.removeUpdates(gpsListener);
			}
		}
		if (networkListener != null) {
			if (hasLocationPermission) {
				locationManager.removeUpdates(networkListener);
			}
		}
	}

	@Override
	protected void onSizeChanged(int width, int height) {
		// The header spans the full width with height h times VoidMoonApplication.goldenRatioInverse to the fifth
		// power. It is split into thirds, with the three buttons centred at 0.5, 1.5 and 2.5
		// thirds.
		float w=(float)width, h=(float)height;
		float w1=w/3.0f;
		float h1=(float)(h*Math.pow(VoidMoonApplication.goldenRatioInverse,5.0));

		headerLayout.setBounds(0, 0, w, h1);
		headerLayout.applyPosition();
		headerLeftLayout.setBounds(0, 0, w1, h1);
		headerLeftLayout.applyPosition();
		headerRightLayout.setBounds(w1, 0, w1, h1);
		headerRightLayout.applyPosition();

		// The three header texts are fitted to one shared size by fitTextSegments, so all three
		// buttons use the same text size. With a width of 900 each third is 300 wide and the
		// buttons are centred at x 150, 450 and 750.
		VView.TextSegment[] segs=new VView.TextSegment[3];

		segs[0]=new VView.TextSegment(
				localize("Close", 180),
				w1,
				h1,
				true,
				getFont());
		segs[1]=new VView.TextSegment(
				localize("Save", 166),
				w1,
				h1,
				true,
				getFont());
		segs[2]=new VView.TextSegment(
				localize("SiteHelp", 179),
				w1,
				h1,
				true,
				getFont());

		VView tv=new VView(this);
		float textSize=tv.fitTextSegments(useBatch, scaleFactor, segs);

		VView.TextSegment seg=segs[0];
		backButton.setState(w1*0.5f, h1*0.5f, seg.w, seg.h, scaleFactor);
		backButton.setTextWithSize(useBatch, textSize, true, seg.t);

		seg=segs[1];
		saveButton.setState(w1*1.5f, h1*0.5f, seg.w, seg.h, scaleFactor);
		saveButton.setTextWithSize(useBatch, textSize, true, seg.t);

		seg=segs[2];
		siteButton.setState(w1*2.5f, h1*0.5f, seg.w, seg.h, scaleFactor);
		siteButton.setTextWithSize(useBatch, textSize, true, seg.t);

		googleMapsButton.setText(localize("GoogleMaps",275));

		// Scrolls to the top only on the first layout pass; later calls leave the scroll position
		// alone.
		if(!scrollInitialized) {
			scrollView.scrollTo(0, 0);
		}
		scrollInitialized=true;
	}

	private void initPickers() {
		// Callbacks from the picker dialogs. Each one stores the chosen value, switches off the
		// matching current-value mode where there is one, updates that toggle and refreshes the
		// dependent labels.
		pickerDialogs = new AlertBox(new AlertBox.AlertListener() {

			@Override
			public void setTimeZone(int value) {
				timeZoneIndex = value;
				useCurrentTimeZone = false;
				curTzToggle.setChecked(useCurrentTimeZone);
				APreferences.this.updateTimeZoneLabel();
				APreferences.this.updateDateLabel();
				APreferences.this.updateTimeLabel();
			}

			@Override
			public void setTimeZoneSpinner(Spinner spinner) {
				APreferences.this.selectCurrentTimeZone(spinner);
			}

			@Override
			public void setCoordinates(double[] coordinates) {
				manualLocation.setLatitude(coordinates[0]);
				manualLocation.setLongitude(coordinates[1]);
				useCurrentPosition=false;
				curPosToggle.setChecked(useCurrentPosition);
				APreferences.this.updatePositionLabel();
			}

			@Override
			public void setCoordinatesExt(double[] coordinates) {
				setPositionFromDegrees(coordinates);
				useCurrentPosition=false;
				curPosToggle.setChecked(useCurrentPosition);
				APreferences.this.updatePositionLabel();
			}

			@Override
			public void setTime(int[] time) {
				calendar = Calendar.getInstance(currentTimeZone());
				calendar.setTimeInMillis(manualLocation.getTime());
				calendar.set(Calendar.HOUR_OF_DAY, time[0]);
				calendar.set(Calendar.MINUTE, time[1]);
				calendar.set(Calendar.SECOND, time[2]);
				useCurrentDate = false;
				curDateToggle.setChecked(useCurrentDate);
				manualLocation.setTime(calendar.getTimeInMillis());
				APreferences.this.updateDateLabel();
				APreferences.this.updateTimeLabel();
			}

			@Override
			public void setDate(int[] date) {
				calendar = Calendar.getInstance(currentTimeZone());
				calendar.setTimeInMillis(manualLocation.getTime());
				calendar.set(Calendar.DAY_OF_MONTH, date[0]);
				calendar.set(Calendar.MONTH, date[1]);
				// The year entered is counted in AD (a year 0 or below still resolves leniently).
				calendar.set(Calendar.ERA, GregorianCalendar.AD);
				calendar.set(Calendar.YEAR, date[2]);
				manualLocation.setTime(calendar.getTimeInMillis());
				useCurrentDate = false;
				curDateToggle.setChecked(useCurrentDate);
				APreferences.this.updateDateLabel();
				APreferences.this.updateTimeLabel();
			}

			@Override
			public int[] getCurrentTime() {
				calendar = Calendar.getInstance(currentTimeZone());
				calendar.setTimeInMillis(currentLocation != null ? currentLocation.getTime() : System.currentTimeMillis());
				int[] result = {
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						calendar.get(Calendar.SECOND)
				};
				return result;
			}

			@Override
			public int[] getCurrentDate() {
				calendar = Calendar.getInstance(currentTimeZone());
				calendar.setTimeInMillis(currentLocation != null ? currentLocation.getTime() : System.currentTimeMillis());
				int[] result = {
						calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.YEAR)
				};
				return result;
			}

			@Override
			public void setSunDegree(int value) {
				sunDegreeBase = value;
				APreferences.this.updateSunDegLabel();
			}

			@Override
			public void setDiskPosition(int value) {
				diskPosBase = value;
				APreferences.this.updateDiskLabel();

			}

			@Override
			public void setRefraction(int value) {
				refractionBase = value;
				APreferences.this.updateRefractionLabel();
			}

			@Override
			public void setTextScale(float value) {
				scaleFactor = value;
				APreferences.this.updateScaleLabel();
				APreferences.this.scaleChanged = true;

			}

			@Override
			public void setHemisphere(int value) {
				hemisphereBase = value;
				APreferences.this.updateHemiLabel();

			}

			@Override
			public void setTextOptions(boolean useBatch, boolean useExactTime, boolean useSubText, boolean alertOnExit, float widgetUpdateMinutes) {
			}
		});
	}

	/**
	 * Asks for confirmation after the tattva toggle was switched on. Yes keeps it checked; No, or
	 * cancelling the dialog, unchecks it, and showTatNotifs follows the toggle in each case.
	 */
	protected void showTattvaDialog() {
		AlertDialog.Builder tattvaDialog = new AlertDialog.Builder(this);
		tattvaDialog.setMessage(VoidMoonApplication.getLocalized(this, "doYouWantTattva"));
		tattvaDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				showTatToggle.setChecked(true);
				showTatNotifs=showTatToggle.isChecked();
			}
		});
		tattvaDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				showTatToggle.setChecked(false);
				showTatNotifs=showTatToggle.isChecked();
			}
		});
		tattvaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				showTatToggle.setChecked(false);
				showTatNotifs=showTatToggle.isChecked();
			}
		});
		tattvaDialog.show();
	}

}
