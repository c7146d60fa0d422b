/*
 * On a worker thread, steps day by day through threeWeeksMillis from the current location's time
 * and lists each day whose getRenderer().timestampSpan result is non-empty, with a progress bar
 * while it runs. The first onSizeChanged starts the worker. Every list change and progress update
 * is posted to the UI thread, and onDestroy interrupts the work. The help button opens AAboutDescr
 * for the first listed entry.
 */
package ru.ps.voidmoon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.ps.voidmoon.VView.TextSegment;

public class ASunday extends BaseLocation implements
		android.view.View.OnClickListener {

	private VView btnBack, btnHelp, btnSite;
	private VRelativeLayout headerLayout, firstCell, middleCell, lastCell;
	private ListView listView;
	private PlanetAdapter adapter;
	/**
	 * Rows for the adapter. They are changed only inside runOnUiThread blocks, and each add is
	 * followed by a refresh.
	 */
	private ArrayList<long[]> sundays = new ArrayList<long[]>();
	/**
	 * Non-null from the first start until onDestroy, which keeps inflateNativeAd from starting a
	 * second worker.
	 */
	private Thread computeThread;
	private ProgressBar progressBar;
	/**
	 * Last progress in percent, 0 to 100. It is written on the UI thread by showProgress and
	 * reapplied by resumeAdContainer after a layout change.
	 */
	private int progress = 0;
	/**
	 * computing is true while the worker runs, and started limits the worker launch to the first
	 * onSizeChanged.
	 */
	private boolean computing = false, started = false;

	protected void onCreate(Bundle icicle) {
		sundays.clear();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.asunday);
		super.onCreate(icicle);
		listView = (ListView) findViewById(R.id.listviewsunday);
		adapter = new PlanetAdapter(this, sundays, getTimeZone().getID(),
				scaleFactor);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
		firstCell = new VRelativeLayout(this);
		btnBack = (VView) findViewById(R.id.btnbck);
		btnBack.setTypeface(getFont());
		btnBack.setTextColor(Color.WHITE);
		middleCell = new VRelativeLayout(this);
		btnHelp = (VView) findViewById(R.id.btnhlp);
		btnHelp.setTextColor(Color.WHITE);
		btnHelp.setTypeface(getFont());
		lastCell = new VRelativeLayout(this);
		btnSite = (VView) findViewById(R.id.btnsite);
		btnSite.setTextColor(Color.WHITE);
		btnSite.setTypeface(getFont());
		// Each cell is inserted at index 0, so the final order is lastCell, middleCell, firstCell,
		// all ahead of the buttons.
		headerLayout.addView(firstCell, 0);
		headerLayout.addView(middleCell, 0);
		headerLayout.addView(lastCell, 0);
		btnBack.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnSite.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.pbCont);
	}

	private void inflateNativeAd() {
		if (computeThread == null) {
			computeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The location is read once, on the worker thread, when the computation
					// starts.
					Location mCurrentLocation = getCurrentLocation();
					computeSundays(mCurrentLocation);
				}
			});
			computing = true;
			computeThread.start();
		}
	}

	private void pauseAdContainer() {
		adapter.notifyDataSetChanged();
		listView.invalidateViews();
	}

	protected void computeSundays(Location loc) {
		// the list behind the adapter changes on the UI thread only
		runOnUiThread(new Runnable() {
			public void run() {
				sundays.clear();
			}
		});
		// Runnables posted from this thread run on the UI thread in posting order, so the clear
		// above takes effect before any new day is added.
		long start = loc.getTime();
		long end = start + VoidMoonApplication.threeWeeksMillis;
		// Steps one day (86,400,000 ms) at a time and includes end itself. fract runs from 0 on
		// the first day to 1 when now reaches end, and is 0.5 halfway.
		for (long now = start; now <= end; now += 1000 * 60 * 60 * 24) {
			double fract = (double) (now - start) / (double) (end - start);
			showProgress(fract);
			// Checked once per day. On interruption the method returns without the ready toast and
			// without hiding the bar.
			if (Thread.currentThread().isInterrupted() == true) {
				return;
			}
			long[] events = getRenderer().timestampSpan(now,
					loc.getLatitude(), loc.getLongitude(), 0,
					timeZone.getID());
			// Days with no events are skipped. Each kept day is added and the list refreshed on the
			// UI thread.
			if (events != null && events.length > 0) {
				runOnUiThread(new Runnable() {

					public void run() {
						sundays.add(events);
						pauseAdContainer();
					}
				});

			}
		}
		showToast(VoidMoonApplication.getLocalized(this, "readytoast"));
		// Cleared before the bar is hidden, so a layout pass in between already sets the bar to
		// GONE through resumeAdContainer.
		computing = false;
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onPositionReady(Location currentLocation) {

	}

	/**
	 * Splits the header into three equal cells: Close is centred at width/6, Description at
	 * width/2 and SiteHelp at 5·width/6.
	 */
	@Override
	protected void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);
		float width = w;
		float height = h;
		float topWidth = width / 3f;
		height = (float) (height * Math.pow(VoidMoonApplication.goldenRatioInverse, 5d));

		headerLayout.setBounds(0f, 0f, width, height);
		headerLayout.applyPosition();
		firstCell.setBounds(0f, 0f, topWidth, height);
		firstCell.applyPosition();
		middleCell.setBounds(topWidth * 1f, 0f, topWidth, height);
		middleCell.applyPosition();
		lastCell.setBounds(topWidth * 2f, 0f, topWidth, height);
		lastCell.applyPosition();

		TextSegment texts[] = {
				new TextSegment(localize("Close", 180), topWidth, height, true,
						getFont()),
				new TextSegment(localize("SiteHelp", 179), topWidth, height,
						true, getFont()),
				new TextSegment(localize("Description", 274), topWidth, height,
						true, getFont()) };
		float sizeForButtons = new VView(this).fitTextSegments(useBatch,
				scaleFactor, texts);
		TextSegment one = texts[0];

		btnBack.setState(topWidth * 0.5f, height * 0.5f, one.w,
				one.h, scaleFactor);
		btnBack.setTextWithSize(useBatch, sizeForButtons, true, one.t);
		TextSegment two = texts[1];
		btnSite.setState(topWidth * 2.5f, height * 0.5f, two.w,
				two.h, scaleFactor);
		btnSite.setTextWithSize(useBatch, sizeForButtons, true, two.t);

		TextSegment three = texts[2];
		btnHelp.setState(topWidth * 1.5f, height * 0.5f, three.w,
				three.h, scaleFactor);
		btnHelp.setTextWithSize(useBatch, sizeForButtons, true, three.t);

		// Only the first size change starts the worker, and every later one just reapplies the
		// bar's visibility and progress.
		if (started == false) {
			inflateNativeAd();
		}
		resumeAdContainer();
		started = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnhlp:
			// Uses the first listed entry, with index 0 read as the month and index 1 as the day,
			// where -1 at index 0 means no usable date. For month 12 the day sent is shifted by
			// 29, so month 12 day 3 sends 32, while month 5 day 3 sends 3.
			if (sundays.size() > 0) {
				if (sundays.get(0)[0] != -1 && sundays.get(0)[0] != -1) {
					int dayOfMon = (int) sundays.get(0)[1], month = (int) sundays
							.get(0)[0];
					Intent intent = new Intent(this, AAboutDescr.class);
					intent.putExtra("sundayintent", dayOfMon
							+ (month == 12 ? 29 : 0));
					intent.putExtra("sundaymonthintent", month);
					startActivity(intent);
				}
			}
			break;
		case R.id.btnsite:
			openScreen();
			break;
		case R.id.btnbck:
			setResult(Activity.RESULT_OK);
			finish();
			break;

		default:
			break;
		}
	}

	protected void startAlphaAnim() {
		firstCell.startPulse();
		middleCell.startPulse();
		lastCell.startPulse();
	};

	protected void stopAlphaAnim() {
		firstCell.stopPulse();
		middleCell.stopPulse();
		lastCell.stopPulse();
	};

	/**
	 * Reapplies the stored percentage, so 45 becomes 0.45 and is written back as 45.
	 */
	private void resumeAdContainer() {
		progressBar.setVisibility(computing ? View.VISIBLE : View.GONE);
		// progress is stored in percent, showProgress expects a fraction
		showProgress(progress / 100d);
	}

	/**
	 * Called from both the worker and the UI thread. The bar is always set on the UI thread,
	 * truncated to a whole percent, so 0.999 shows 99.
	 */
	private void showProgress(final double frac) {
		Log.d("ASunday", "frac " + frac);
		runOnUiThread(new Runnable() {
			public void run() {
				Log.d("ASunday", "FRAC " + frac);
				progress = (int) (100 * frac);
				progressBar.setProgress(progress);
			}
		});
	}

	/**
	 * Interrupting only sets the flag the day loop checks, so a day already being computed runs to
	 * the end of its step first.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (computeThread != null) {
			computeThread.interrupt();
			computeThread = null;
			computing = false;
		}
	}

}
