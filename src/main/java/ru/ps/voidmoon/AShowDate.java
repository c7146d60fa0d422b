/*
 * Shows a list of time spans passed in through the "valuesforprint" extra, with a header holding a
 * close button and a site button. onCreate first fills the shared VoidMoonApplication.signNames
 * table that the rows read, then builds the list and the header. onSizeChanged sizes the header
 * and buttons once the window size is known. Each row shows its start and end times and a glyph
 * for its type, keeps the type's localized name in a hidden view, and shows that name in a toast
 * when tapped.
 */
package ru.ps.voidmoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.ps.voidmoon.VView.TextSegment;

public class AShowDate extends BaseActivity implements View.OnClickListener {

	private VView										btnBack, btnSite;
	/**
	 * headerLayout comes from the inflated layout. bodyLayout is created in onCreate and is the
	 * only view the alpha animation pulses.
	 */
	private VRelativeLayout								headerLayout, bodyLayout;
	/**
	 * This formatter is shared by every row and fixed to the default locale when the class loads;
	 * it is BaseLocation's, so it prints in the zone that the screens set on it.
	 * SimpleDateFormat is not thread-safe, so use it only from the UI thread, where getView runs.
	 * In an English locale a time prints like "05-Mar 14:30".
	 */
	private static final SimpleDateFormat				DATE_FORMAT	= BaseLocation.dashDayMonthFormat;

	@Override
	protected void onCreate(Bundle icicle) {

		// Must run before the adapter is set, because each row reads its label from
		// VoidMoonApplication.signNames.
		initTracker();
		Intent intent = getIntent();
		// Stays null when the extra is missing, and then the list gets no adapter and stays empty.
		ArrayList<DateSpan> valuesforshare = null;
		if (intent.hasExtra("valuesforprint")) {
			valuesforshare = intent.getParcelableArrayListExtra("valuesforprint");
		}
		intent.hasExtra("showphasesstate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ashowdate);
		super.onCreate(icicle);
		ListView listOfDates = (ListView) findViewById(R.id.dates_list);
		if (valuesforshare != null) {
			// getView below inflates R.layout.ilist itself and does not use the row layout and
			// text id passed here.
			listOfDates.setAdapter(new DateAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, valuesforshare));
		}
		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
		btnBack = (VView) findViewById(R.id.btnbck);
		btnBack.setTypeface(getFont());
		btnBack.setTextColor(Color.WHITE);
		btnBack.setOnClickListener(this);
		btnSite = (VView) findViewById(R.id.btnsite);
		btnSite.setTypeface(getFont());
		btnSite.setTextColor(Color.WHITE);
		btnSite.setOnClickListener(this);
		bodyLayout = new VRelativeLayout(this);
		// Inserted at index 0, so it comes before the buttons among the header's children and is
		// drawn first.
		headerLayout.addView(bodyLayout, 0);
	}

	/**
	 * Close returns RESULT_OK to the caller and ends the activity, while the site button hands off
	 * to openScreen.
	 */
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
	 * Fills VoidMoonApplication.signNames, which DateSpan.getType() indexes. Entries 0–11 are the
	 * signs in order and 12–13 are extra labels. The array needs at least 14 slots, and the order
	 * must not change.
	 */
	public void initTracker() {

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

	/**
	 * The header band is h times goldenRatioInverse to the fifth power, and bodyLayout covers its
	 * left half. Both buttons sit on the band's centre line, Close at a quarter of the width and
	 * the site button at three quarters, so on a 1080-wide screen their centres are at x=270 and
	 * x=810.
	 */
	@Override
	protected void onSizeChanged(int w, int h) {
		float width = w;
		float height = h;
		height = (float) (height * Math.pow(VoidMoonApplication.goldenRatioInverse, 5d));
		headerLayout.setBounds(0f, 0f, width, height);
		headerLayout.applyPosition();
		bodyLayout.setBounds(0f, 0f, width * 0.5f, height);
		bodyLayout.applyPosition();

		// Each label gets a box half the width by the band height. fitTextSegments returns one
		// size that both buttons use, and each segment's w, h and t are read back afterwards to
		// size and fill its button.
		TextSegment texts[] = { new TextSegment(localize("Close", 180), width * 0.5f, height, true, getFont()), new TextSegment(localize("SiteHelp", 179), width * 0.5f, height, true, getFont()) };
		float sizeForButtons = new VView(this).fitTextSegments(useBatch, scaleFactor, texts);
		TextSegment one = texts[0];

		btnBack.setState(width * 1f * 0.25f, height * 0.5f, one.w, one.h, scaleFactor);
		btnBack.setTextWithSize(useBatch, sizeForButtons, true, one.t);
		TextSegment two = texts[1];
		btnSite.setState(width * 1f * 0.75f, height * 0.5f, two.w, two.h, scaleFactor);
		btnSite.setTextWithSize(useBatch, sizeForButtons, true, two.t);

	}

	@Override
	protected void startAlphaAnim() {
		bodyLayout.startPulse();
	};

	@Override
	protected void stopAlphaAnim() {
		bodyLayout.stopPulse();
	};

	private class DateAdapter extends ArrayAdapter<DateSpan> implements View.OnClickListener {

		private Context	context;

		public DateAdapter(Context context, int resource, int textViewResourceId, List<DateSpan> daysList) {
			super(context, resource, textViewResourceId, daysList);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			float totalWidth = parent.getWidth();
			// row height derived from the list height and the scale factor
			float height = parent.getHeight() / (13f / scaleFactor) * 1.5f;
			// With a 1300-pixel list and scaleFactor 1, the row above is 1300/13*1.5 = 150 pixels
			// tall. The glyph column takes totalWidth times goldenRatioInverse cubed on the left,
			// and the text column takes the rest, centred at smallWidth + largeWidth/2.
			float smallWidth = (float) (totalWidth * Math.pow(VoidMoonApplication.goldenRatioInverse, 3));
			float largeWidth = totalWidth - smallWidth;
			VRelativeLayout layout = null;
			boolean setupsnow = false;
			// Bounds, positions and single-line settings are applied only to a freshly inflated
			// row. A recycled convertView keeps the geometry it got when it was created.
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

			// Start and end go on separate lines with a glyph line between them, which is why
			// disableSingleLine is applied to this view when the row is set up.
			String dateToWrite1 = DATE_FORMAT.format(getItem(position).getStart());
			String dateToWrite2 = DATE_FORMAT.format(getItem(position).getEnd());
			dateTextForPhase.setTextOpt(true, dateToWrite1 + "\n" + VoidMoonApplication.codePointToString(0X2192) + "\n" + dateToWrite2);
			// getType() must be 0–13 to stay within signNames. This view is hidden and exists
			// only to feed the toast in onClick.
			showTxt.setTextOpt(true, VoidMoonApplication.signNames[getItem(position).getType()]);
			showTxt.setVisibility(View.GONE);
			// The visible glyph comes from CalendarData.getSignName and is drawn in the symbol
			// typeface, which is set again on every bind.
			zodTxt.setTextOpt(true, CalendarData.getSignName(getItem(position).getType()));
			zodTxt.setTypeface(VoidMoonApplication.symbolTypeface);
			zodTxt.setVisibility(View.VISIBLE);
			// The listener is on the whole row, so a tap anywhere on it reaches onClick below.
			layout.setOnClickListener(this);
			return layout;

		}

		/**
		 * v is the tapped row. Its hidden showtxt child holds the name written by getView, and the
		 * toast shows it for the long duration.
		 */
		public void onClick(View v) {
			VView select = (VView) v.findViewById(R.id.showtxt);
			Toast.makeText(context, select.getText().toString(), Toast.LENGTH_LONG).show();
		}

	}

}
