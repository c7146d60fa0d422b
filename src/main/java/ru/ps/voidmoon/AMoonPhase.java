/*
 * Shows the moon's phase state for the current location as two switchable lists: one of lunar-day
 * boundary times and one of phase events with a summary first row. The first size change lays out
 * a six-column header and starts a worker thread. That thread runs the renderer's calcEvent with
 * this activity as PhaseListener, so onProgress collects boundaries into entriesList and moves the
 * progress bar. When the worker clears loading, attachPreDrawListener builds the phase rows on
 * another thread and swaps them into data on the UI thread. entriesList is shared across threads
 * under its own lock, and the day list reads only the UI-thread copy shownEntries.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.ps.calc.CalcResult;
import ru.ps.calc.PhaseEvent;
import ru.ps.calc.Renderer;

/**
 * Implements PhaseListener so that calcEvent can report each lunar-day boundary back through
 * onProgress.
 */
public class AMoonPhase extends BaseLocation implements View.OnClickListener, Renderer.PhaseListener
{
	/**
	 * Section labels for MoonDayAdapter. Slot 0 is the localized "Now" and slots 1 to 14 hold
	 * "'2016" to "'2029", filled by inflateNativeAd. The length of 15 matches sectionStarts.
	 */
	private static String[] phaseLabels = new String[13 + 2];
	private ProgressBar progressBar;
	/**
	 * Set once by releaseBackground; while it is non-null, no second worker is started.
	 */
	private Thread workerThread;
	/**
	 * Phase-event list, visible in view mode 0.
	 */
	private _ScrollVIndexableListView lv;
	/**
	 * Day-boundary list, visible in view mode 1.
	 */
	private ListView listView;
	/**
	 * When true, a rebuild lists every entry of phaseList; otherwise it lists only phases from now
	 * up to the look-ahead limit.
	 */
	private boolean showAll = false;
	/**
	 * Starts false, so onCreate opens on the day-boundary list.
	 */
	private boolean showList = false;
	private MoonDayAdapter dataAdapter;
	private ArrayList<PhaseItem> data = new ArrayList<PhaseItem>();
	/**
	 * Zero-based lunar day from calcEvent. entriesList[lunarDay] and entriesList[lunarDay + 1]
	 * bound the current day, and the UI shows lunarDay + 1.
	 */
	private int lunarDay = 0;
	/**
	 * Day boundary times added by onProgress on the worker thread; every access here locks on the
	 * list itself.
	 */
	private ArrayList<Long> entriesList = new ArrayList<Long>();
	// what the day list shows: a copy of entriesList taken on the UI thread, since the worker fills entriesList
	private ArrayList<Long> shownEntries = new ArrayList<Long>();
	private VRelativeLayout llNewmoon;
	private VRelativeLayout llHelp;
	private VRelativeLayout llFullMoon;
	private VRelativeLayout llLastQuater;
	private VRelativeLayout llFirstQuater;
	private VRelativeLayout llClosestAll;
	private DateListAdapter theAdapter;
	private VView btnBck;
	private VView btnClose;
	private VView btnHelp;
	private VView btnCal;
	private VView btnMoonDays;
	private VRelativeLayout llHeader;
	private VView btnSite;

	/**
	 * Indices into phaseList picked by the last rebuild when showAll is off.
	 */
	private ArrayList<Integer> segmentsList = new ArrayList<Integer>();
	private ArrayList<DatePhase> phaseList = new ArrayList<DatePhase>();
	/**
	 * One-based lunar day, passed to the help screen as "md".
	 */
	private int helpDayNumber = 0;
	/**
	 * True when the current time is outside AstroTables.tableRange or no stored phases exist; the
	 * rebuild then asks the renderer for events instead.
	 */
	private boolean outBoundsAlert = false;

	/**
	 * Last progress percent, written on the UI thread and reapplied by clampScale.
	 */
	private int pbVal = 0;
	/**
	 * True from worker start until applyLocation ends. While it is true, setViewMode and
	 * attachPreDrawListener do nothing.
	 */
	private boolean loading = false;
	/**
	 * Checked by attachPreDrawListener before it starts a rebuild thread, and cleared by that
	 * thread when it ends.
	 */
	private boolean refreshing = false;
	/**
	 * Makes onSizeChanged start the worker only on its first call.
	 */
	private boolean initiated = false;
	private boolean hasIndian = false;
	/**
	 * Written by the worker and rebuild threads; read by getView for the phase glyph and passed to
	 * the calendar screen.
	 */
	private boolean northHemisphere = true;

	/**
	 * Builds the header buttons and both lists, loads stored lunar events if needed, and shows the
	 * initial list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fills the shared phase and eclipse name tables before any row that indexes them can be
		// drawn.
		resumeAdContainer();

		// Android requires requestWindowFeature before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.aphases);
		super.onCreate(savedInstanceState);
		inflateNativeAd();

		hasIndian = prefs.getBoolean("USEINDIA", hasIndian);

		llHeader = (VRelativeLayout) findViewById(R.id.llheader);


		listView = (ListView) findViewById(R.id.listviewmd);
		lv = (_ScrollVIndexableListView) findViewById(R.id.listview);

		// Bound to shownEntries rather than entriesList, so the day list changes only when
		// isAdsEnabled copies on the UI thread.
		theAdapter = new DateListAdapter(this, shownEntries, -1, this.getTimeZone().getID(), scaleFactor);
		listView.setAdapter(theAdapter);

		llNewmoon = new VRelativeLayout(this);
		btnBck = (VView) findViewById(R.id.btnbck);
		btnBck.setTextColor(Color.WHITE);

		btnBck.setTypeface(getFont());
		btnSite = (VView) findViewById(R.id.btnsite);
		btnSite.setTextColor(Color.WHITE);
		btnSite.setTypeface(getFont());

		llHelp = new VRelativeLayout(this);
		btnHelp = (VView) findViewById(R.id.btnhlp);
		btnHelp.setTextColor(Color.WHITE);
		btnHelp.setTypeface(getFont());

		llFirstQuater = new VRelativeLayout(this);
		btnCal = (VView) findViewById(R.id.btncal);
		btnCal.setTextColor(Color.WHITE);
		btnCal.setTypeface(getFont());

		btnMoonDays = (VView) findViewById(R.id.mdorphase);
		btnMoonDays.setTypeface(getFont());
		btnMoonDays.setTextColor(Color.WHITE);

		llFullMoon = new VRelativeLayout(this);
		llLastQuater = new VRelativeLayout(this);
		llClosestAll = new VRelativeLayout(this);
		btnClose = (VView) findViewById(R.id.btnclose);

		btnClose.setTypeface(getFont());
		btnClose.setTextColor(Color.WHITE);

		// Each view is inserted at index 0, so the final order is llClosestAll first and llNewmoon
		// last, all drawn beneath children already in llHeader.
		llHeader.addView(llNewmoon, 0);
		llHeader.addView(llFirstQuater, 0);
		llHeader.addView(llLastQuater, 0);
		llHeader.addView(llFullMoon, 0);
		llHeader.addView(llHelp, 0);
		llHeader.addView(llClosestAll, 0);


		btnBck.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnCal.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnSite.setOnClickListener(this);
		btnMoonDays.setOnClickListener(this);



		progressBar = (ProgressBar)findViewById(R.id.pbCont);

		phaseList  = VoidMoonApplication.lunarEvents;

		// A missing or empty event table is loaded once more through the application before the
		// rebuild reads phaseList.
		if (phaseList == null || phaseList.size() == 0) {
			VoidMoonApplication.loadLunarEvents(this);
			phaseList  = VoidMoonApplication.lunarEvents;
		}


		dataAdapter = new MoonDayAdapter(this, android.R.layout.simple_list_item_1, data);
		lv.setAdapter(dataAdapter);
		lv.setFastScrollEnabled(true);

		// showList is false here, so mode 1 shows the day list.
		setViewMode((showList ? 0 : 1));
	}



	/**
	 * Slot 0 of eclipseNames is empty, so rows whose eclipse index is 0 get no eclipse name.
	 */
	private void resumeAdContainer() {

		VoidMoonApplication.phaseNames[0]=VoidMoonApplication.getLocalized(this, "newmoon");
		VoidMoonApplication.phaseNames[1]=VoidMoonApplication.getLocalized(this, "1stquater");
		VoidMoonApplication.phaseNames[2]=VoidMoonApplication.getLocalized(this, "fullmoon");
		VoidMoonApplication.phaseNames[3]=VoidMoonApplication.getLocalized(this, "lastquater");

		VoidMoonApplication.eclipseNames[0]="";
		VoidMoonApplication.eclipseNames[1]=VoidMoonApplication.getLocalized(this, "MoonEclipse");
		VoidMoonApplication.eclipseNames[2]=VoidMoonApplication.getLocalized(this, "SunEclipse");

	}

	/**
	 * Starts the single worker that computes lunar days, then triggers the first phase-list
	 * rebuild.
	 */
	private void releaseBackground() {
		if (workerThread == null) {

			workerThread  = new Thread(new Runnable(){

				@Override
				public void run() {

					Location loc = getCurrentLocation();

					northHemisphere = true;


					// Mode 0 follows the latitude: a latitude of exactly 0 gives south, and no
					// location gives north. Mode 1 forces north, mode 2 forces south, and any
					// other value keeps the true set just above.
					if (hemisphereBase == 0) {
						northHemisphere = (loc == null ? true : (loc == null ? true : loc.getLatitude()>0));
					} else if (hemisphereBase == 1) {
						northHemisphere = true;
					} else if (hemisphereBase == 2) {
						northHemisphere = false;
					}
					// Runs in this order on the worker: day boundaries first, then the list that
					// reads lunarDay and entriesList.
					applyLocation(loc);
					attachPreDrawListener();
				}});
			// Set before start so that clampScale, called right after in onSizeChanged, shows the
			// progress bar.
			loading = true;
			workerThread.start();
		}

	}

	/**
	 * Runs on the worker. It fills entriesList through calcEvent, sets lunarDay, refreshes the
	 * summary row, publishes both lists and clears loading.
	 */
	private void applyLocation(Location loc) {
		synchronized (entriesList) { entriesList.clear(); }
		final CalcResult calcFrac;

		// Passes this as the PhaseListener; onProgress appends the day boundaries to
		// entriesList, which was cleared just above.
		calcFrac = getRenderer().calcEvent(hasIndian, loc.getTime(), loc.getLatitude(), loc.getLongitude(), 0, this);
		if (calcFrac!=null) {
			// A null result keeps the previous lunarDay, which is 0 before any run.
			lunarDay = calcFrac.getIndex();
		}
		theAdapter.setSelected(lunarDay);

		// data is empty on the first run, so there the summary row comes from
		// attachPreDrawListener instead.
		if (data != null && (data.size()>0)) {

				// The stored value is frac * 1000000 + 10, so dividing by 10000 gives a percent:
				// frac 0.5 gives 500010, shown as "50.00%". The bounds show only when entriesList
				// has more than lunarDay + 1 entries; otherwise both show the current time.
				data.get(0).setName(
						dayMonthSecondsFormat.format(loc.getTime()) + " " + VoidMoonApplication.codePointToString(8594) + " " + String.format("%.2f", Double.valueOf(data.get(0).getValue() / 10000d)) +
						"% " + VoidMoonApplication.getLocalized(this, "day") + ": " + (lunarDay + 1) + "\n" +
						VoidMoonApplication.getLocalized(this, "from") + " :" + dayMonthSecondsFormat.format((entriesList != null && entriesList.size() > lunarDay + 1 ? entriesList.get(lunarDay) : System.currentTimeMillis())) + " " + VoidMoonApplication.getLocalized(this, "till") + " :" +
						dayMonthSecondsFormat.format((entriesList != null && entriesList.size() > lunarDay + 1 ? entriesList.get(lunarDay + 1) : System.currentTimeMillis()))
						);
			
		}
		// With the Indian calculation, list refreshes are skipped in onProgress, and one
		// notify follows this pause.
		if (hasIndian) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {

				ex.printStackTrace();
			}
		}

		// Copies the finished boundaries into shownEntries on the UI thread.
		this.isAdsEnabled();
		// Notifies the phase list, because the summary row was edited on this thread.
		this.requestLocationUpdates();
		calendar.setTimeInMillis(loc.getTime());
		// Cleared before attachPreDrawListener runs on this worker, so the rebuild is not skipped.
		loading  = false;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Rebuilds the phase rows off the UI thread. It starts with a summary row, then lists stored
	 * phases, or renderer events when outside the table range, and finally replaces data on the UI
	 * thread.
	 */
	private void attachPreDrawListener() {

		// A call during loading or a running rebuild is dropped, so a showAll toggle then takes
		// effect only at the next rebuild.
		if ((loading || refreshing)) {
			return;
		} else {
			// Set on the calling thread before the new thread starts, so an immediate second call
			// sees it.
			refreshing = true;
			new Thread (new Runnable () {
				@Override
				public void run() {

					// The rows are built here and take the place of the adapter's rows on the UI
					// thread below.
					final ArrayList<PhaseItem> data = new ArrayList<PhaseItem>();
					Location loc = getCurrentLocation();

					// Only automatic mode is updated here; forced modes keep the worker's setting.
					if (hemisphereBase == 0) {
						northHemisphere = (loc == null ? true : (loc == null ? true : loc.getLatitude()>0));
					}
					long time = loc.getTime();

					createRenderer();
					double frac = getRenderer().fractionAt(time);
					// For example, frac 0.1234 becomes "12.34".
					String form = String.format(Locale.getDefault(), "%.2f", 100 * frac);

					try {
					// The value is at least 10, so getView reads it as a fraction rather than a
					// quarter index.
					data.add(new PhaseItem(0, dayMonthSecondsFormat.format(time) + " " + VoidMoonApplication.codePointToString(8594) + " " + form +
							"% " + VoidMoonApplication.getLocalized(AMoonPhase.this, "day") + ": " + (lunarDay + 1) + "\n" +
							VoidMoonApplication.getLocalized(AMoonPhase.this, "from") + " :" + dayMonthSecondsFormat.format((entriesList != null && entriesList.size() > 1 ? entriesList.get(lunarDay) : System.currentTimeMillis())) + " " + VoidMoonApplication.getLocalized(AMoonPhase.this, "till") + " :" +
							dayMonthSecondsFormat.format((entriesList != null && entriesList.size() > 1 ? entriesList.get(lunarDay + 1) : System.currentTimeMillis()))
					,(int) (frac * 1000000) + 10, 0, -1788359 ) );
					} catch (IndexOutOfBoundsException ex) {
						// Used when lunarDay + 1 is past the end of entriesList; shows placeholder
						// texts instead of the day bounds.
						data.add(new PhaseItem(0, dayMonthSecondsFormat.format(time) + " " + VoidMoonApplication.codePointToString(8594) + " " + form +
								"% " + VoidMoonApplication.getLocalized(AMoonPhase.this, "day") + ": " + (VoidMoonApplication.getLocalized(AMoonPhase.this, "wrongdate")) + "\n" +
								VoidMoonApplication.getLocalized(AMoonPhase.this, "from") + " :" + (VoidMoonApplication.getLocalized(AMoonPhase.this, "nodate") ) + " " + VoidMoonApplication.getLocalized(AMoonPhase.this, "till") + " :" +
								(VoidMoonApplication.getLocalized(AMoonPhase.this, "nodate") )
						,(int) (frac * 1000000) + 10, 0, -1788359 ) );
					}

					outBoundsAlert = (time < AstroTables.tableRange[0]
							|| time > AstroTables.tableRange[1] || phaseList == null || phaseList.size() == 0);

					if (!outBoundsAlert) {

						segmentsList.clear();

						// indices of the phases from now up to the look-ahead limit
						int phaseCounter = 0;
						// Stays 0 when no stored phase is at or after now; segmentsList is then
						// empty.
						int firstIndex = 0;
						long timeMills = loc.getTime();
						boolean itemWasFound=false;
						for (int tap = 0; tap < phaseList.size(); tap++) {
							long stamp = phaseList.get(tap).getTime();
							if (!itemWasFound) {
								// Phases strictly before now are skipped. A phase exactly at now
								// becomes the first listed.
								if (timeMills > stamp) {
									phaseCounter++;
								} else {
									segmentsList.add(phaseCounter);
									firstIndex = phaseCounter;
									phaseCounter++;
									itemWasFound=true;
								}
							} else {
								// Stops at the first phase at or beyond now plus three times
								// threeWeeksMillis. With phaseList in time order, the later
								// entries are all beyond it too.
								if ((timeMills + VoidMoonApplication.threeWeeksMillis * 3L) <= stamp) {
									break;
								}
								segmentsList.add(phaseCounter);
								phaseCounter++;
							}
						}

						// helpDayNumber is left unchanged when no upcoming phase was found.
						if (segmentsList.size() > 0) {
							helpDayNumber = lunarDay + 1;
						}


						if (showAll) {

							int summ = 0;
							for (int tab = 0; tab < phaseList.size(); tab++) {
								DatePhase entry = phaseList.get(tab);
								// The phase at firstIndex gets id 0 and the short format; every
								// other row gets a year-month key that MoonDayAdapter can use for
								// sections.
								if (summ != firstIndex) {
									calendar.setTimeInMillis(entry.getTime());
									int month = calendar.get(Calendar.MONTH);
									int year = calendar.get(Calendar.YEAR);
									data.add(new PhaseItem(
											VoidMoonApplication.makeDateKey(year, month),
											publicDateTimeFormat.format(entry.getTime()),
											entry.getValue(), entry.getExtra(),
											Color.WHITE));
								} else {
									data.add(new PhaseItem(
											0,
											dayMonthSecondsFormat.format(entry.getTime()),
											entry.getValue(), entry.getExtra(),
											Color.WHITE));
								}
								summ++;
							}
						} else {
							int summ = 0;
							for (int tab=0;tab<segmentsList.size(); tab++) {
								int taps = segmentsList.get(tab);
								// The first upcoming phase is marked like the summary row, with id
								// 0; later ones get year-month keys.
								if (summ == 0) {
									data.add(new PhaseItem(
											0,
											dayMonthSecondsFormat.format(phaseList.get(taps).getTime()),
											phaseList.get(taps).getValue(),
											phaseList.get(taps).getExtra(),
											Color.WHITE));
									summ = 1;
								} else {
									calendar.setTimeInMillis(phaseList.get(taps).getTime());
									int month = calendar.get(Calendar.MONTH);
									int year = calendar.get(Calendar.YEAR);
									data.add(new PhaseItem(
											VoidMoonApplication.makeDateKey(year, month),
											publicDateTimeFormat.format(phaseList.get(taps).getTime()),
											phaseList.get(taps).getValue(),
											phaseList.get(taps).getExtra(),
											Color.WHITE));
								}
							}
						}

					} else {

						// Fallback window from 10 days before to 90 days after now, computed by
						// the renderer.
						Location lsp = loc;
						long st = lsp.getTime() - 10 * DateUtils.DAY_IN_MILLIS;
						long en = lsp.getTime() + 90 * DateUtils.DAY_IN_MILLIS;
						createRenderer();
						ArrayList<PhaseEvent> events = getRenderer().phaseEvents(st, en);
						for (int i = 0; i < events.size(); i++ ) {
							// Event i is kept only if the next event is after now, so the list
							// starts with the last event before now. The final event is never
							// listed because it has no next event.
							if ((i < events.size() - 1)) {
								if (time < events.get(i + 1).time) {
									calendar.setTimeInMillis(events.get(i).time);
									int month = calendar.get(Calendar.MONTH);
									int year = calendar.get(Calendar.YEAR);
									data.add(new PhaseItem(
											VoidMoonApplication.makeDateKey(year, month),
											publicDateTimeFormat.format(events.get(i).time),
											events.get(i).value,
											events.get(i).extra, Color.WHITE));
								}
							}
						}
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}

					// data is replaced only on the UI thread, where the adapter reads it.
					runOnUiThread(new Runnable() {
						public void run() {
							AMoonPhase.this.data.clear();
							AMoonPhase.this.data.addAll(data);
							dataAdapter.notifyDataSetChanged();
						}
					});
					// Cleared right after posting, before the posted swap has run.
					refreshing = false;
				}
			}).start();

		}
	}

	/**
	 * Handles the six header buttons; btnclose flips showAll and mdorphase flips the visible list.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.btnbck:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.btnclose:
				showAll = (!showAll);
				attachPreDrawListener();
				break;
			case R.id.btnhlp:
				Intent intent = new Intent(AMoonPhase.this, AAboutDescr.class);
				// Sends the one-based day found by the last rebuild.
				intent.putExtra("md", helpDayNumber);
				startActivity(intent);
				break;
			case R.id.btnsite:
				openScreen();
				return;
			case R.id.btncal:
				Intent intent1 = new Intent(AMoonPhase.this, ACalendarView.class);
				intent1.putExtra("showphases", true);
				intent1.putExtra("HEMISPHERE", northHemisphere);
				startActivity(intent1);
				break;

			case R.id.mdorphase:
				// While loading, setViewMode ignores the call, so showList flips without the
				// visible list changing.
				showList = (!showList);
				setViewMode((showList ? 0 : 1));
				return;
			default:
				break;
		}
	
	}

	/**
	 * Fills phaseLabels; for example, tam 2016 goes to slot 1 as "'2016" and 2029 to slot 14.
	 */
	public void inflateNativeAd() {



		phaseLabels[0] = VoidMoonApplication.getLocalized(this, "Now");

		for (int tam = 2016; tam < 2030; tam++) {
			phaseLabels[tam - 2016 + 1] = "'" + tam;
		}

	}

	/**
	 * Splits the header into six equal columns and sizes all button texts to one shared font size.
	 * On the first call it starts the worker.
	 */
	@Override
	protected void onSizeChanged(int w, int h) {

		super.onSizeChanged(w, h);


		float width = w / 6f;

		// The header height is h scaled by the fifth power of goldenRatioInverse.
		float height = (float) (h * Math.pow(VoidMoonApplication.goldenRatioInverse, 5.0));
			llHeader.setBounds(0, 0, w, height);
			llHeader.applyPosition();


			llNewmoon.setBounds(0, 0, width, height );
			llNewmoon.applyPosition();

			llFirstQuater.setBounds(width, 0, width, height );
			llFirstQuater.applyPosition();

			llLastQuater.setBounds(2*width, 0, width, height );
			llLastQuater.applyPosition();

			llFullMoon.setBounds(3*width, 0, width, height);
			llFullMoon.applyPosition();

			llHelp.setBounds(4*width, 0, width, height);
			llHelp.applyPosition();

			llClosestAll.setBounds(5*width, 0, width, height);
			llClosestAll.applyPosition();


			// Segments are indexed 0 to 5 and each is later matched to one button; the order here
			// must match those indices.
			VView.TextSegment[] segments = new VView.TextSegment[] {
		             new VView.TextSegment(localize("Close",180), width, height, true, getFont()),
		             new VView.TextSegment(localize("Calendar",281), width, height, true, getFont()),
		             new VView.TextSegment(localize("SiteHelp",179), width, height, true, getFont()),
		             new VView.TextSegment(localize("Description",274), width, height, true, getFont()),
		             new VView.TextSegment(localize("ClosestAll",169), width, height, true, getFont()),
		             new VView.TextSegment(localize("PhaseOrDays","R"), width, height, true, getFont())
	             };

			VView tempView = new VView(this);

			// Returns one font size that fits all six segments, so every button uses the same
			// size.
			float fs = tempView.fitTextSegments(useBatch, scaleFactor, segments);

			VView.TextSegment seg = segments[0];


			// Each button is centred in a column: back 0, calendar 1, phase-or-days 2, showAll
			// toggle 3, description 4, site 5.
			btnBck.setState(0.5f * width, 0.5f * height, seg.w, seg.h, scaleFactor);
			btnBck.setTextWithSize(useBatch, fs, true, seg.t);

			seg = segments[1];

			btnCal.setState(1.5f * width, 0.5f * height, seg.w, seg.h, scaleFactor);
			btnCal.setTextWithSize(useBatch, fs, true, seg.t);

			seg = segments[2];

			btnSite.setState(5.5f * width, 0.5f * height, seg.w, seg.h, scaleFactor);
			btnSite.setTextWithSize(useBatch, fs, true, seg.t);

			seg = segments[3];

			btnHelp.setState(4.5f * width, 0.5f * height, seg.w, seg.h, scaleFactor);
			btnHelp.setTextWithSize(useBatch, fs, true, seg.t);

			seg = segments[4];

			btnClose.setState(3.5f * width, 0.5f * height, seg.w, seg.h, scaleFactor);
			btnClose.setTextWithSize(useBatch, fs, true, seg.t);

			seg = segments[5];

			btnMoonDays.setState(2.5f * width, 0.5f * height, seg.w, seg.h, scaleFactor);
			btnMoonDays.setTextWithSize(useBatch, fs, true, seg.t);

			if (!initiated) {
				releaseBackground();
			}
			// Syncs the progress bar's visibility with loading and reapplies the last percent.
			clampScale();

			initiated = true;

	}

	/**
	 * Mode 0 shows the phase list and any other mode shows the day list; nothing changes while
	 * loading.
	 */
	private void setViewMode(int mode) {


		if (!loading) {
		if (mode == 0) {
			listView.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
		}
	}

	@Override
	protected void startAlphaAnim() {

		llNewmoon.startPulse();
		llFirstQuater.startPulse();
		llLastQuater.startPulse();
		llFullMoon.startPulse();
		llHelp.startPulse();
		llClosestAll.startPulse();

	}

	@Override
	protected void stopAlphaAnim() {
		llNewmoon.stopPulse();
		llFirstQuater.stopPulse();
		llLastQuater.stopPulse();
		llFullMoon.stopPulse();
		llHelp.stopPulse();
		llClosestAll.stopPulse();

	}

	/**
	 * Interrupting wakes the worker if it is in its one-second sleep; it logs the exception and
	 * carries on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
			loading = false;
		}

	}

	private void clampScale() {

		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		showProgress(pbVal / 100d);
	}

	/**
	 * Posts to the UI thread, so the worker can call it. For example, frac 0.37 gives 37.
	 */
	private void showProgress(final double frac) {

		Log.d("AMoonPhase", "frac " + frac);

		this.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("AMoonPhase", "FRAC " + frac);
				pbVal = (int)(100 * frac);
				progressBar.setProgress(pbVal);
			}
		});

	}

	/**
	 * Phase rows with fast-scroll sections for "Now" and each year from 2016 to 2029.
	 */
	private class MoonDayAdapter extends ArrayAdapter<PhaseItem> implements SectionIndexer {
		/**
		 * The 15 entries match phaseLabels. Entry 0 matches the id-0 rows, and a row matches a
		 * section only when its id equals that section's start exactly.
		 */
		private int[] sectionStarts  = new int[] {0, 201600, 201700, 201800, 201900, 202000, 202100, 202200,202300,202400,
				202500, 202600, 202700, 202800, 202900
	};
		private Context context;

		public MoonDayAdapter(Context context, int resource, List<PhaseItem> data) {
			super(context, resource, data);
			this.context = context;
		}

		@Override
		public Object[] getSections() {
			String[] sections = new String[sectionStarts.length];
			for (int i = 0; i < sectionStarts.length; i++)
				sections[i] = phaseLabels[i];
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
				// Walks back from the requested section to the nearest one that has a matching
				// row, and returns that row's position, or 0 if none match.
				for (int i = section; i >= 0; i--) {

						for (int j = 0; j < getCount(); j++) {
								if (getItem(j).getId() == sectionStarts[i])
										return j;
						}
				}
				return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
				return 0;
		}

		/**
		 * Lays out a recycled or new row as a phase glyph on the left, date text in the middle and
		 * an eclipse mark on the right. Every field is reset on each call, so no stale content
		 * from a recycled row is left.
		 */
		@Override
		public View getView(int ipos, View convertView, ViewGroup parent) {

			float elW = parent.getWidth();

			// About 13 rows per screen at scaleFactor 1, with row 0 twice as tall: a 1300-pixel list
			// gives rows of 100 and a first row of 200.
			float elH = parent.getHeight() / (13f / scaleFactor) * (ipos == 0 ? 2f : 1f) ;

			float width = (float) (elW * VoidMoonApplication.goldenRatioInverse);

			// The date column takes elW * goldenRatioInverse, and the two icon columns split the
			// rest equally.
			final float iconW = (elW - width)/2f;

			VRelativeLayout rowView;
			if(convertView==null){

				rowView = (VRelativeLayout) View.inflate(context, R.layout.itemsico2, null);

			}else{
				rowView = (VRelativeLayout) convertView;
			}

			rowView.setBounds(0, 0, (float) elW, elH);
			rowView.applyPosition();



			VView date = (VView) rowView.findViewById(R.id.thedate);

			VView phase = (VView) rowView.findViewById(R.id.showtxt);

			VView zod = (VView) rowView.findViewById(R.id.zod_t);

			VView eclipse = (VView) rowView.findViewById(R.id.eclipse_t);

			PhaseItem rms = getItem(ipos);

			// Values below 10 are read as quarter indices, so 2 gives 0.5. Larger values are
			// millionths: 500010 gives 0.50001.
			double frac = (getItem(ipos).getValue() < 10) ? getItem(ipos).getValue() / 4d : getItem(ipos).getValue() / 1000000d;

			date.setTextColor(Color.WHITE);
			phase.setTextColor(Color.WHITE);
			zod.setTextColor(getItem(ipos).getColor());
			eclipse.setTextColor(Color.WHITE);
			date.setTypeface(VoidMoonApplication.boldTypeface);

			eclipse.setTypeface(VoidMoonApplication.symbolTypeface);
			zod.setTypeface(VoidMoonApplication.symbolTypeface);

			zod.setState(iconW * 0.5f, elH * 0.5f, iconW, elH, scaleFactor);

			date.setState(iconW + 0.5f * width, elH * 0.5f, width, elH, scaleFactor);

			eclipse.setState(elW - iconW * 0.5f, elH * 0.5f, iconW, elH, scaleFactor);

			// Only the summary row is multiline, and the one-based lunar day is appended after its
			// name.
			if (ipos == 0) {
				date.disableSingleLine();
				date.setTextOpt(true, rms.getName() + " " + (lunarDay + 1));
			} else {
				date.enableSingleLine();
				date.setTextOpt(true, rms.getName());
			}

			phase.setTextRaw(VoidMoonApplication.phaseNames[CalendarData.phaseIndex(frac)] + " " + VoidMoonApplication.eclipseNames[((PhaseItem)getItem(ipos)).getEclipse()]);
			// The phase name is set but the view is hidden, so only the glyph shows the phase.
			phase.setVisibility(View.GONE);

			zod.setText(CalendarData.formatPhase(frac, northHemisphere));
			zod.setTag(R.id.TAG_8);

			// Rows with value 0 get the same colour as the summary row.
			eclipse.setTextColor((getItem(ipos).getValue() == 0 ? -1788359 : Color.WHITE));
			eclipse.setTextOpt(true, CalendarData.eclipseLabel(getItem(ipos).getEclipse()));
			eclipse.setTag(R.id.TAG_8);
			return rowView;
		}
	}

	/**
	 * Copies entriesList into shownEntries under its lock on the UI thread, so a concurrent
	 * onProgress cannot change it mid-copy.
	 */
	private void isAdsEnabled() {

		this.runOnUiThread(new Runnable() {
			public void run() {

				synchronized(entriesList){
					shownEntries.clear();
					shownEntries.addAll(entriesList);
					theAdapter.notifyDataSetChanged();
					listView.invalidateViews();
				}
			}
		});
	}

	/**
	 * Posts a refresh of the phase list to the UI thread.
	 */
	private void requestLocationUpdates() {


		this.runOnUiThread(new Runnable() {
			public void run() {
				synchronized(data){
					dataAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Location updates are not used by this screen.
	 */
	@Override
	protected void onPositionReady(Location location) {

	}


	/**
	 * Called by calcEvent for each day boundary found; it records previousTime and reports
	 * progress.
	 */
	@Override
	public void onProgress(long current, long previousTime, long nextTime) {
		Log.d("AMoonPhase", VoidMoonApplication.fullDateFormat.format(previousTime));
		synchronized (entriesList) {
		long lastEntry = entriesList.size()<2?System.currentTimeMillis():entriesList.get(entriesList.size()-1);
		// With 0 or 1 entries, the time is always added. After that, a time earlier than the last
		// entry replaces it: [100, 200] with 150 gives [100, 150], while 250 gives [100, 200,
		// 250].
		if (entriesList.size()>1 && previousTime<lastEntry) {
			entriesList.set(entriesList.size()-1, previousTime);
		} else {
			entriesList.add(previousTime);
		}
		}
		// With the Indian calculation the day list is published only once, at the end of
		// applyLocation.
		if (!hasIndian) {
			isAdsEnabled();
		}
		// For example, current 0, previousTime 5 and nextTime 10 give 0.5, shown as 50.
		showProgress((double) (previousTime - current) / (nextTime - current));

	}


}
