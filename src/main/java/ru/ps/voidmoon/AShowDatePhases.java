/*
 * Lists moon-phase entries passed in through the "showphasesstatecontent" extra, under a header
 * with the sunrise and sunset of the chosen day at the current location. onCreate fills the shared
 * phase and eclipse name tables, reads the extras, and computes both sun times once into sunTimes
 * next to phaseLabels. onSizeChanged later lays out a two-band header from those strings. When
 * showPhases is set, each row shows the date, illumination percentage, lunar day and a phase or
 * eclipse glyph. Tapping a row shows the phase and eclipse names in a toast.
 */
package ru.ps.voidmoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.ps.voidmoon.VView.TextSegment;

public class AShowDatePhases extends BaseLocation implements View.OnClickListener {

	/**
	 * labelView and timesView are created in onCreate and placed side by side in the header's
	 * second band.
	 */
	private VView btnBack, btnSite, labelView, timesView;
	private VRelativeLayout headerLayout, bodyLayout;
	/**
	 * Taken from the "showphasesstate" extra. While it is false, getView writes no text into a row
	 * and only makes the glyph view visible.
	 */
	private boolean showPhases = false;
	/**
	 * Both are built once in onCreate and read in onSizeChanged, so that layout depends on
	 * onCreate having run. Each holds two lines: rise over set, and the two matching labels.
	 */
	private StringBuffer sunTimes = new StringBuffer(), phaseLabels = new StringBuffer();
	private boolean northernHemisphere = true;

	@Override
	protected void onCreate(Bundle icicle) {

		autoStart = false;
		// Fills phaseNames and eclipseNames, which getView indexes for the row texts and toasts.
		inflateNativeAd();
		Intent intent = getIntent();
		ArrayList<DatePhase> valuesforprint = null;
		if (intent.hasExtra("showphasesstatecontent")) {
			valuesforprint = intent.getParcelableArrayListExtra("showphasesstatecontent");
		}
		if (intent.hasExtra("showphasesstate")) {
			showPhases = intent.getBooleanExtra("showphasesstate", false);
		}
		// Defaults to the northern hemisphere when the extra is absent. The value selects the
		// phase name in CalendarData.formatPhase.
		if (intent.hasExtra("HEMISPHERE")) {
			northernHemisphere = intent.getBooleanExtra("HEMISPHERE", true);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ashowdate);
		super.onCreate(icicle);
		// Read after super.onCreate. When "currentshowdate" is absent, the setTime below leaves
		// the location's own time unchanged.
		Location currentLocation = getCurrentLocation();
		// The sun times are those of the day tapped in the calendar.
		currentLocation.setTime(intent.getLongExtra("currentshowdate", currentLocation.getTime()));
		ListView listOfDates = (ListView) findViewById(R.id.dates_list);
		if (valuesforprint != null) {
			listOfDates.setAdapter(new PhaseAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, valuesforprint));
		}
		// getDayRange bounds the chosen day, and findIndexInRange gives the index of the rise or
		// set inside those bounds, or a negative value when none falls there.
		long[] nowDayRange = getDayRange(currentLocation.getTime());
		boolean[] validTimes = new boolean[] { true, true };
		long[] sunTimesStampRise = getRenderer().sunRises(currentLocation.getTime(), currentLocation.getLatitude(), currentLocation.getLongitude(), 0);
		long[] sunTimesStampSet = getRenderer().sunSets(currentLocation.getTime(), currentLocation.getLatitude(), currentLocation.getLongitude(), 0);
		int rises = VoidMoonApplication.findIndexInRange(sunTimesStampRise, nowDayRange);
		int sets = VoidMoonApplication.findIndexInRange(sunTimesStampSet, nowDayRange);
		// These defaults are never printed, because a time is formatted only while its flag stays
		// true and a missing one is written as ##:##:##.
		long[] resultTimes = new long[] { System.currentTimeMillis(), System.currentTimeMillis() };
		if (rises < 0) {
			validTimes[0] = false;
		}
		else {
			resultTimes[0] = sunTimesStampRise[rises];
		}
		if (sets < 0) {
			validTimes[1] = false;
		}
		else {
			resultTimes[1] = sunTimesStampSet[sets];
		}
		sunTimes = new StringBuffer().append(validTimes[0] == true ? secondsTimeFormat.format(resultTimes[0]) : "##:##:##").append("\n" + (validTimes[1] == true ? secondsTimeFormat.format(resultTimes[1]) : "##:##:##"));
		// Two glyphs, one per line, so each sits beside its matching time when labelView and
		// timesView are laid out side by side.
		phaseLabels = new StringBuffer().append(VoidMoonApplication.codePointToString(210)).append("\n" + VoidMoonApplication.codePointToString(211));
		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
		btnBack = (VView) findViewById(R.id.btnbck);
		btnBack.setTypeface(getFont());
		btnBack.setTextColor(Color.WHITE);
		btnBack.setOnClickListener(this);
		btnSite = (VView) findViewById(R.id.btnsite);
		btnSite.setTypeface(getFont());
		btnSite.setTextColor(Color.WHITE);
		btnSite.setOnClickListener(this);
		timesView = new VView(this);
		timesView.setTextColor(Color.WHITE);
		labelView = new VView(this);
		labelView.setTypeface(getFont());
		labelView.setTextColor(Color.WHITE);
		bodyLayout = new VRelativeLayout(this);
		headerLayout.addView(timesView);
		headerLayout.addView(labelView);
		// bodyLayout goes in at index 0, ahead of the two text views just added.
		headerLayout.addView(bodyLayout, 0);
	}

	/**
	 * Left empty, so the sun times stay as computed in onCreate even if a newer position arrives.
	 */
	@Override
	protected void onPositionReady(Location currentLocation) {
	}

	public void onClick(View v) {
		switch (v.getId()) {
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

	/**
	 * Index 0 of eclipseNames is empty, so an entry whose extra is 0 toasts the phase name
	 * followed only by a space. Indexes 1 and 2 hold the two eclipse names.
	 */
	private void inflateNativeAd() {

		VoidMoonApplication.phaseNames[0] = VoidMoonApplication.getLocalized(this, "newmoon");
		VoidMoonApplication.phaseNames[1] = VoidMoonApplication.getLocalized(this, "1stquater");
		VoidMoonApplication.phaseNames[2] = VoidMoonApplication.getLocalized(this, "fullmoon");
		VoidMoonApplication.phaseNames[3] = VoidMoonApplication.getLocalized(this, "lastquater");
		VoidMoonApplication.eclipseNames[0] = "";
		VoidMoonApplication.eclipseNames[1] = VoidMoonApplication.getLocalized(this, "MoonEclipse");
		VoidMoonApplication.eclipseNames[2] = VoidMoonApplication.getLocalized(this, "SunEclipse");

	}

	/**
	 * The band height is h times goldenRatioInverse to the fifth power, and the header is two
	 * bands tall. The buttons are centred at y = band/2 and the labels and times at y = 1.5 ×
	 * band.
	 */
	@Override
	protected void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);
		float width = w;
		float height = h;
		height = (float) (height * Math.pow(VoidMoonApplication.goldenRatioInverse, 5d));
		headerLayout.setBounds(0f, 0f, width, height * 2);
		headerLayout.applyPosition();
		bodyLayout.setBounds(0f, 0f, width * 0.5f, height);
		bodyLayout.applyPosition();

		// All segments are fitted together, and the single size returned is given to both buttons.
		TextSegment texts[] = { new TextSegment(localize("Close", 180), width * 0.5f, height, true, getFont()), new TextSegment(localize("SiteHelp", 179), width * 0.5f, height, true, getFont()), new TextSegment(VoidMoonApplication.codePointToString(181), width, height, true, getCustomFont()) };

		float sizeForButtons = new VView(this).fitTextSegments(useBatch, scaleFactor, texts);
		TextSegment one = texts[0];

		btnBack.setState(width * 1f * 0.25f, height * 0.5f, one.w, one.h, scaleFactor);
		btnBack.setTextWithSize(useBatch, sizeForButtons, true, one.t);
		TextSegment two = texts[1];
		btnSite.setState(width * 1f * 0.75f, height * 0.5f, two.w, two.h, scaleFactor);
		btnSite.setTextWithSize(useBatch, sizeForButtons, true, two.t);

		// Labels and times are fitted as a pair so both columns share one text size, and
		// disableSingleLine below lets each show its two lines.
		TextSegment lab1[] = { new TextSegment(phaseLabels.toString(), width * 0.5f, height, false, getCustomFont()), new TextSegment(sunTimes.toString(), width * 0.5f, height, false, getDefaultFont()) };

		float sizeForStuff = new VView(this).fitTextSegments(useBatch, scaleFactor, lab1);
		TextSegment three = lab1[0];

		// Labels centre at a quarter of the width and times at three quarters, for example x=270
		// and x=810 on a 1080-wide screen.
		labelView.setState(width * 1f * 0.25f, height * 1.5f, three.w, three.h, scaleFactor);
		labelView.disableSingleLine();
		labelView.setTextWithSize(useBatch, sizeForStuff, true, three.t);
		TextSegment four = lab1[1];
		timesView.setState(width * 1f * 0.75f, height * 1.5f, four.w, four.h, scaleFactor);
		timesView.disableSingleLine();
		timesView.setTextWithSize(useBatch, sizeForStuff, true, four.t);

	}

	@Override
	protected void startAlphaAnim() {
		bodyLayout.startPulse();
	};

	@Override
	protected void stopAlphaAnim() {
		bodyLayout.stopPulse();
	};

	/**
	 * Binds DatePhase items to R.layout.ilist rows with the same row geometry as the date list,
	 * and handles taps on each row it returns.
	 */
	private class PhaseAdapter extends ArrayAdapter<DatePhase> implements View.OnClickListener {

		private Context context;

		public PhaseAdapter(Context context, int resource, int textViewResourceId, List<DatePhase> phasesList) {
			super(context, resource, textViewResourceId, phasesList);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			float totalWidth = parent.getWidth();
			// row height derived from the list height and the scale factor
			float height = parent.getHeight() / (13f / scaleFactor) * 1.5f;
			float smallWidth = (float) (totalWidth * Math.pow(VoidMoonApplication.goldenRatioInverse, 3));
			float largeWidth = totalWidth - smallWidth;
			VRelativeLayout layout = null;
			boolean setupsnow = false;
			if (convertView == null) {
				layout = (VRelativeLayout) View.inflate(context, R.layout.ilist, null);
				layout.setBounds(0f, 0f, totalWidth, height);
				layout.applyPosition();
				setupsnow = true;
			}
			else {
				layout = (VRelativeLayout) convertView;
			}
			VView dateTextForPhase = (VView) layout.findViewById(R.id.thedate);
			VView showTxt = (VView) layout.findViewById(R.id.showtxt);
			VView zodTxt = (VView) layout.findViewById(R.id.zod_t);
			zodTxt.setTextColor(Color.WHITE);
			dateTextForPhase.setTextColor(Color.WHITE);
			showTxt.setTextColor(Color.WHITE);

			if (setupsnow == true) {
				zodTxt.setTypeface(VoidMoonApplication.symbolTypeface);
				dateTextForPhase.disableSingleLine();
				zodTxt.setState(smallWidth * 0.5f, height * 0.5f, smallWidth, height, scaleFactor);
				dateTextForPhase.setState(totalWidth - largeWidth * 0.5f, height * 0.5f, largeWidth, height, scaleFactor);
				showTxt.setState(totalWidth - largeWidth * 0.5f, height * 0.5f, largeWidth, height, scaleFactor);
			}
			showTxt.setVisibility(View.GONE);
			if (showPhases) {
				double progress;
				// A value below 10 is read as a quarter number and anything else as millionths, so
				// 2 gives 2/4 = 0.5 and 500000 also gives 0.5.
				if (getItem(position).getValue() < 10) {
					progress = (double) getItem(position).getValue() / 4d;
				}
				else {
					progress = getItem(position).getValue() / 1000000d;
				}
				int lunarDay = getItem(position).getLunarDay();
				// The percentage keeps two decimals by truncation: progress 0.123456 becomes
				// (int)1234.56 = 1234 and shows as 12.34%, while quarter 1 shows 25.0%.
				dateTextForPhase.setTextOpt(true, dashDayMonthFormat.format(getItem(position).getTime()) + "\n" + (int) (10000 * progress) / 100d + "%\n" + VoidMoonApplication.getLocalized(AShowDatePhases.this, "LunarDay") + ": " + (lunarDay));
				// getExtra() must be 0–2 to stay within eclipseNames.
				showTxt.setTextOpt(true, VoidMoonApplication.phaseNames[CalendarData.phaseIndex(progress)] + " " + VoidMoonApplication.eclipseNames[getItem(position).getExtra()]);
				// formatPhase picks the moon glyph from the progress and the hemisphere flag.
				String zodacText = CalendarData.formatPhase(progress, northernHemisphere);
				int phase = getItem(position).getExtra();
				zodTxt.setVisibility(View.VISIBLE);
				// A nonzero phase index replaces the moon-phase glyph with the one from
				// eclipseLabel.
				if (phase != 0) {
					zodTxt.setTextOpt(true, CalendarData.eclipseLabel(phase));
				}
				else {
					zodTxt.setTextOpt(true, zodacText);
				}
			}
			// Made visible whether or not showPhases is set.
			zodTxt.setVisibility(View.VISIBLE);

			layout.setOnClickListener(this);
			return layout;

		}

		/**
		 * Reads the hidden showtxt of the tapped row, which holds the phase and eclipse names once
		 * getView has run with showPhases set.
		 */
		public void onClick(View v) {
			VView select = (VView) v.findViewById(R.id.showtxt);
			Toast.makeText(context, select.getText().toString(), Toast.LENGTH_LONG).show();
		}

	}

}
