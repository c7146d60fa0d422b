/*
 * Builds each of the app's modal dialogs on demand from an inflated layout, fills its texts
 * through VoidMoonApplication.getLocalized, and reports the user's choice to the AlertListener
 * given to the constructor. Every show method follows the same order: return if its own dialog is
 * already showing, inflate and fill the view, create the dialog, attach the view and buttons, then
 * show. Input dialogs read their fields back through the dialog in the positive button, parse and
 * bound them, and pass one array or index to the listener. Notice dialogs write a
 * SHOW_ABOUT_MESSAGES key to the given preferences when "do not remind" is ticked, and
 * isMessageHidden checks that key before anything is built. Exceptions while building are caught,
 * and some are logged, so a failing dialog simply does not appear.
 */
package ru.ps.vm;

import ru.ps.voidmoon.*;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

/**
 * Builds and shows the app's modal dialogs. Each kind of dialog keeps its last instance in a field
 * so that a second call while it is showing does nothing.
 */
public class AlertBox {
	/**
	 * Callbacks from the dialogs. Dates travel as [day, zero-based month, year] and times as
	 * [hours, minutes, seconds]. Coordinates travel as [lat, lon] or as the 8-value degree, minute
	 * and second form.
	 */
	public static interface AlertListener {
		/**
		 * Called by showCoordinates with [latitude, longitude] as parsed from the two text fields.
		 */
		void setCoordinates(double[] latLon);
		/**
		 * The array holds [hours, minutes, seconds], and seconds is 0 when the picker widget was
		 * in use.
		 */
		void setTime(int[] date);
		/**
		 * Read by the time dialog's set-current button; entries 0 to 2 fill the hours, minutes and
		 * seconds fields.
		 */
		int[] getCurrentTime();
		/**
		 * Called by showCoordinatesExt with the same 8-value layout it reads, after degrees,
		 * minutes and seconds are wrapped.
		 */
		void setCoordinatesExt(double[] d);
		/**
		 * Called by showDatePicker with [day, zero-based month, year], taken from the picker or
		 * from the clamped text fields.
		 */
		void setDate(int[] date);
		/**
		 * Called by showTextProperties only after the four values are committed to preferences, so
		 * the listener can read them back at once.
		 */
		void setTextOptions(boolean changed, boolean useText, boolean useAnim,
				boolean useBatch, float scale);
		/**
		 * Called by showTextScale with the scale converted from the seekbar's progress.
		 */
		void setTextScale(float scale);
		/**
		 * Receives the live spinner from the time zone dialog's set-current button, while the
		 * dialog stays open.
		 */
		void setTimeZoneSpinner(Spinner settz);
		/**
		 * Called with the time zone spinner's selected item id.
		 */
		void setTimeZone(int i);
		/**
		 * Called with 0 to 3, the position in showSunDegree's twilight list.
		 */
		void setSunDegree(int i);
		/**
		 * Called with 0 for auto, 1 for north or 2 for south.
		 */
		void setHemisphere(int i);
		/**
		 * Read by the date dialog's set-current button, in the same [day, zero-based month, year]
		 * order that setDate receives.
		 */
		int[] getCurrentDate();
		/**
		 * Called with 0 for disk center or 1 for disk bottom.
		 */
		void setDiskPosition(int i);
		/**
		 * Called with 0 for NO or 1 for YES.
		 */
		void setRefraction(int i);
	}

	/**
	 * Each dialog field keeps the last instance its show method created. It is replaced on every
	 * show and read only for the isShowing check that blocks a second copy.
	 */
	private AlertDialog giftDialog;
	private AlertDialog messageDialog;
	private AlertDialog newVersionDialog;
	private AlertDialog textPropertiesDialog;
	private AlertDialog newsDialog;
	private AlertDialog textScaleDialog;
	private AlertDialog refractionDialog;
	private AlertDialog diskPositionDialog;
	private AlertDialog hemisphereDialog;
	private AlertDialog sunDegreeDialog;
	private AlertDialog timeZoneDialog;
	private AlertDialog timeDialog;
	private AlertDialog dateDialog;
	private AlertDialog coordsExtDialog;
	private AlertDialog coordsDialog;
	/**
	 * The listener may be null. Every callback tests it first, so the dialogs still open and close
	 * but report nothing.
	 */
	private AlertListener listener;
	/**
	 * Tag for the Log.e calls in the spinner, seekbar and picker code.
	 */
	protected final String tag = "OAlertBox";

	/**
	 * All dialogs of this instance report to the listener given here; no setter can change it
	 * later.
	 */
	public AlertBox(AlertListener listener) {
		super();
		this.listener = listener;
	}

	/**
	 * Shows two text fields filled from latLon[0] and latLon[1]. latLon needs at least two
	 * entries, or the index error is caught and no dialog appears.
	 */
	public void showCoordinates(final Context context, double[] latLon) {
		try {
			// A second call while this dialog is up returns at once, so two copies are never
			// stacked.
			if (coordsDialog != null && coordsDialog.isShowing()) { return; }
			double lat = latLon[0];
			double lon = latLon[1];
			// The layout must hold the five ids looked up below. A missing one gives null, the
			// setText that follows throws, and the catch leaves no dialog.
			View view = View.inflate(context, R.layout.ocoords, null);

			TextView coordsheader = view.findViewById(R.id.coordsheader);
			TextView lattext = view.findViewById(R.id.lattext);
			EditText latval = view.findViewById(R.id.latval);
			TextView lontext = view.findViewById(R.id.lontext);
			EditText lonval = view.findViewById(R.id.lonval);
			coordsheader.setText(VoidMoonApplication.getLocalized(context, "Locationheader"));
			lattext.setText(VoidMoonApplication.getLocalized(context, "Latitude"));
			lontext.setText(VoidMoonApplication.getLocalized(context, "Longitude"));
		    // Double.toString can give scientific form, such as 1.0E-4 for 0.0001, and the
		    // parseDouble in the OK handler reads that form back.
		    latval.setText(Double.toString(lat));
		    lonval.setText(Double.toString(lon));
		    Builder builder = new Builder(context);
		    // The field is set before show, so a repeated call finds this instance through the
		    // isShowing check once it is up.
		    coordsDialog = builder.create();
		    coordsDialog.setView(view);
			// The positive button reads the fields through the dialog and calls setCoordinates.
			// The negative button below only dismisses, and the listener hears nothing.
			coordsDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    	// Fields are looked up through the dialog, which owns the inflated view after
			    	// setView.
			    	Dialog d = (Dialog) dialog;
			    	String latS = ((EditText)d.findViewById(R.id.latval)).getText().toString();
			    	String lonS = ((EditText)d.findViewById(R.id.lonval)).getText().toString();
			    	// If either value fails to parse, nothing is sent and the position stays as it
			    	// was. No range check is made, so any value Double.parseDouble accepts is
			    	// passed on.
			    	double lat = 0, lon = 0; 
			    	try {
			    	    lat = Double.parseDouble(latS);
			    	    lon = Double.parseDouble(lonS);
			    	} catch (NumberFormatException e) {
			    		dialog.dismiss();
			    		return;
			    	}
			    	// The array is [latitude, longitude], the same layout showCoordinates reads
			    	// from its argument.
			    	double[] latLon = new double[2];
			    	latLon[0] = lat;
			    	latLon[1] = lon;
			    	if (listener != null) {
			    		listener .setCoordinates(latLon);
			    	}
					dialog.dismiss();
				}
			});
			coordsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Any exception while building the dialog is caught here, so nothing is shown and the
			// listener is not called.
			coordsDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows degree, minute and second fields and a hemisphere spinner for both latitude and
	 * longitude, filled from the 8-value array. OK sends a new 8-value array to setCoordinatesExt.
	 */
	public void showCoordinatesExt(final Context context, double[] latLON) {
		try {
			if (coordsExtDialog != null && coordsExtDialog.isShowing()) { return; }
			// The incoming array must hold 8 values in the order deg, min, sec, hemisphere index
			// for latitude, then the same for longitude. A shorter array throws, and nothing is
			// shown.
			int latdeg = (int) latLON[0];
			// The (int) casts truncate toward zero, so 12.9 minutes shows as 12; only the seconds
			// keep their fraction.
			int latmin = (int) latLON[1];
			double latsec = latLON[2];
			int latns = (int) latLON[3];
			int londeg = (int) latLON[4];
			int lonmin = (int) latLON[5];
			double lonsec = latLON[6];
			int lonsw = (int) latLON[7];
			View view = View.inflate(context, R.layout.ocoordsext, null);

		    TextView coordsheader=(TextView)view.findViewById(R.id.coordsheader);
		    TextView lattext=(TextView)view.findViewById(R.id.lattext);
		    EditText deg1=(EditText)view.findViewById(R.id.Lat_deg_et);
		    EditText min1=(EditText)view.findViewById(R.id.Lat_min_et);
		    EditText sec1=(EditText)view.findViewById(R.id.Lat_sec_et);
		    Spinner sp1=(Spinner)view.findViewById(R.id.Lat_sp);
		    TextView lontext=(TextView)view.findViewById(R.id.lontext);
		    EditText deg2=(EditText)view.findViewById(R.id.Lon_deg_et);
		    EditText min2=(EditText)view.findViewById(R.id.Lon_min_et);
		    EditText sec2=(EditText)view.findViewById(R.id.Lon_sec_et);
		    Spinner sp2=(Spinner)view.findViewById(R.id.Lon_sp);;
		    coordsheader.setText(VoidMoonApplication.getLocalized(context, "Locationheader"));
		    lattext.setText(VoidMoonApplication.getLocalized(context, "Latitude"));
		    lontext.setText(VoidMoonApplication.getLocalized(context, "Longitude"));
		    deg1.setText(Integer.toString(latdeg));
		    min1.setText(Integer.toString(latmin));
		    // Seconds are shown with Double.toString, so 30 appears as "30.0", and the OK
		    // handler's parseDouble accepts that text.
		    sec1.setText(Double.toString(latsec));
		    // The stored hemisphere indexes select the spinner rows directly.
		    sp1.setSelection(latns);
		    deg2.setText(Integer.toString(londeg));
		    min2.setText(Integer.toString(lonmin));
		    sec2.setText(Double.toString(lonsec));
		    // The longitude index selects its spinner row the same way, before the dialog is
		    // built.
		    sp2.setSelection(lonsw);
		    Builder builder = new Builder(context);
		    coordsExtDialog = builder.create();
		    coordsExtDialog.setView(view);
			coordsExtDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    	// The fields are found again through the dialog, which now holds the inflated
			    	// view.
			    	Dialog d = (Dialog) dialog;
				    EditText deg1=(EditText)d.findViewById(R.id.Lat_deg_et);
				    EditText min1=(EditText)d.findViewById(R.id.Lat_min_et);
				    EditText sec1=(EditText)d.findViewById(R.id.Lat_sec_et);
				    Spinner sp1=(Spinner)d.findViewById(R.id.Lat_sp);
				    EditText deg2=(EditText)d.findViewById(R.id.Lon_deg_et);
				    EditText min2=(EditText)d.findViewById(R.id.Lon_min_et);
				    EditText sec2=(EditText)d.findViewById(R.id.Lon_sec_et);
				    Spinner sp2=(Spinner)d.findViewById(R.id.Lon_sp);;
					// These zeros are never sent, because any parse failure returns before the
					// array is built.
					double sec2d = 0;
					double sec1d = 0;
					int min2i = 0;
					int min1i = 0;
					int deg2i = 0;
					int deg1i = 0;
					int sp1i = 0;
					int sp2i = 0;
			    	try {
			    		// Each field is stripped of en dashes (as the character or as the literal
			    		// text "&#150;"), commas, spaces and the letters e, E, w and W before
			    		// parsing, so "E 37" parses as 37. An ASCII minus is kept, and Java's %
			    		// keeps the sign, so "-200" gives -200 % 180 = -20.
			    		String str = deg2.getText().toString().replace("&#150;", "").replace("\u2013", "").replace(",", "").replace("e", "").replace("E", "").replace("w", "").replace("W", "").replace(" ", "");
			    		// The fields are parsed in a fixed order: longitude degrees, minutes and
			    		// seconds, then latitude, then both spinners. When one field fails to
			    		// parse, nothing is sent and the position stays as it was.
			    		Double.parseDouble(str);
			    		// Degrees wrap rather than clamp, so 195 becomes 15. Integer.parseInt
			    		// rejects a decimal such as "12.5", so such a field sends nothing.
			    		deg2i = Integer.parseInt(str) % 180;
			    		// Minutes wrap the same way as degrees: 75 gives 15, and -75 gives -15.
			    		str = min2.getText().toString().replace("&#150;", "").replace("\u2013", "").replace(",", "").replace("e", "").replace("E", "").replace("w", "").replace("W", "").replace(" ", "");
			    		Double.parseDouble(str);
			    		min2i = Integer.parseInt(str) % 60;
			    		str = sec2.getText().toString().replace("&#150;", "").replace("\u2013", "").replace(",", "").replace("e", "").replace("E", "").replace("w", "").replace("W", "").replace(" ", "");
			    		Double.parseDouble(str);
			    		// Seconds may carry a fraction. They wrap at 60, so 75.5 becomes 15.5.
			    		sec2d = Double.parseDouble(str) % 60;
			    		// The latitude degree field goes through the same chain of replacements as
			    		// the longitude fields.
			    		str = deg1.getText().toString().replace("&#150;", "").replace("\u2013", "").replace(",", "").replace("e", "").replace("E", "").replace("w", "").replace("W", "").replace(" ", "");
			    		Double.parseDouble(str);
			    		// Latitude degrees wrap at 90, so 95 becomes 5. Longitude wraps at 180 and
			    		// minutes at 60.
			    		deg1i = Integer.parseInt(str) % 90;
			    		str = min1.getText().toString().replace("&#150;", "").replace("\u2013", "").replace(",", "").replace("e", "").replace("E", "").replace("w", "").replace("W", "").replace(" ", "");
			    		Double.parseDouble(str);
			    		min1i = Integer.parseInt(str) % 60;
			    		str = sec1.getText().toString().replace("&#150;", "").replace("\u2013", "").replace(",", "").replace("e", "").replace("E", "").replace("w", "").replace("W", "").replace(" ", "");
			    		Double.parseDouble(str);
			    		sec1d = Double.parseDouble(str) % 60;
			    		// The spinner ids are read only after all six text fields parse. The cast
			    		// to int turns them into the hemisphere indexes stored at 3 and 7.
			    		sp1i = (int)sp1.getSelectedItemId();
			    		sp2i = (int)sp2.getSelectedItemId();
			    	} catch (NumberFormatException e) {
			    		dialog.dismiss();
			    		return;
			    	}
			    	// The layout matches what showCoordinatesExt reads: lat deg, min, sec,
			    	// hemisphere index, then lon deg, min, sec, hemisphere index.
			    	double[] latlon = new double[8];
			    	latlon[0] = deg1i;
			    	latlon[1] = min1i;
			    	latlon[2] = sec1d;
			    	latlon[3] = sp1i;
			    	latlon[4] = deg2i;
			    	latlon[5] = min2i;
			    	latlon[6] = sec2d;
			    	latlon[7] = sp2i;
			    	if (listener != null) {
			    		listener .setCoordinatesExt(latlon);
			    	}
					dialog.dismiss();
				}
			});
			// The negative button closes the dialog without calling the listener, so the position
			// stays as it was.
			coordsExtDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			coordsExtDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a DatePicker and three text fields for the same date. The toggle decides which of them
	 * OK reads, and the set-current button fills both from listener.getCurrentDate().
	 */
	public void showDatePicker(final Context context, int[] date) {
		try {
			if (dateDialog != null && dateDialog.isShowing()) { return; }
			// The incoming date is [day, zero-based month, year].
			int day = date[0];
			int month = date[1];
			int year = date[2];
			View view=View.inflate(context, R.layout.odatepicker, null);

			TextView dateheader = view.findViewById(R.id.dateheader);
			DatePicker datepick = view.findViewById(R.id.date);
			LinearLayout datewrap = view.findViewById(R.id.datewrap);
			TextView datedaytext = view.findViewById(R.id.datedaytext);
			EditText dateday = view.findViewById(R.id.dateday);
			TextView datemonthtext = view.findViewById(R.id.datemonthtext);
			EditText datemonth = view.findViewById(R.id.datemonth);
			TextView dateyeartext = view.findViewById(R.id.dateyeartext);
			EditText dateyear = view.findViewById(R.id.dateyear);
			TextView usewidg = view.findViewById(R.id.TVusewidget);
			ToggleButton tb = view.findViewById(R.id.TBusewidget);
			// The fields are held in a final array so that the set-current click handler can reach
			// them.
			final EditText[] et = {dateday, datemonth, dateyear};
			Button btndatesetcur=(Button)view.findViewById(R.id.btndatesetcur);
			// Set-current copies the listener's date into both the text fields and the picker, so
			// OK sends the same date whichever source the toggle picks.
			btndatesetcur.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no listener the set-current button does nothing.
					if (listener != null) {
						int[] date = listener.getCurrentDate();
						et[0].setText(Integer.toString(date[0]));
						// The listener's date uses a zero-based month, so the text shows month + 1
						// while the picker takes the zero-based value.
						et[1].setText(Integer.toString(date[1] + 1));
						et[2].setText(Integer.toString(date[2]));
						// updateDate takes year, zero-based month, day, the reverse of the
						// listener's array order.
						datepick.updateDate(date[2],date[1],date[0]);
					}
				}
			});
			datepick.setVisibility(View.VISIBLE);
			datewrap.setVisibility(View.GONE);
			// The dialog opens with the picker widget showing and the text fields hidden. The
			// toggle switches between the two, and the OK button reads whichever one is checked.
			tb.setChecked(true);
			tb.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (((ToggleButton) v).isChecked()) {
						datepick.setVisibility(View.VISIBLE);
						datewrap.setVisibility(View.GONE);
					} else {
						datepick.setVisibility(View.GONE);
						datewrap.setVisibility(View.VISIBLE);
					}
				}
			});
			
			btndatesetcur.setText(VoidMoonApplication.getLocalized(context, "btndatesetcur"));
			dateheader.setText(VoidMoonApplication.getLocalized(context, "Dateheader"));
			datedaytext.setText(VoidMoonApplication.getLocalized(context, "Day")+":");
			datemonthtext.setText(VoidMoonApplication.getLocalized(context, "Month")+":");
			dateyeartext.setText(VoidMoonApplication.getLocalized(context, "Year")+":");
			usewidg.setText(VoidMoonApplication.getLocalized(context, "UseWidget"));
			dateday.setText(Integer.toString(day));
			// The text field shows the month one-based while the picker gets it zero-based: a
			// month of 2 shows as "3" and selects March in the picker.
			datemonth.setText(Integer.toString(month + 1));
			dateyear.setText(Integer.toString(year));
			datepick.updateDate(year, month, day);
			Builder builder = new Builder(context);
			dateDialog = builder.create();
			dateDialog.setView(view);
			dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// If a parse throws, the values already parsed are kept without the clamps
					// below and the rest stay 0. For example, a bad year with the text fields in
					// use sends the parsed day, the month minus 1, and year 0.
					int day = 0, month = 0, year = 0;
					Dialog d = (Dialog) dialog;
					String dayS = ((EditText)d.findViewById(R.id.dateday)).getText().toString();
					String monthS = ((EditText)d.findViewById(R.id.datemonth)).getText().toString();
					String yearS = ((EditText)d.findViewById(R.id.dateyear)).getText().toString();
					try {
					    day = Integer.parseInt(dayS);
					    // The text field holds a one-based month; from here on the month is
					    // zero-based, matching DatePicker and setDate.
					    month = Integer.parseInt(monthS) - 1;
					    year = Integer.parseInt(yearS);
					    // The day is clamped to 1..31 only and is never checked against the
					    // month's length, so 31 passes even for a 30-day month.
					    if (day<=0) day=1;
					    if (day>31) day=31;
					    // "13" gives 12 % 12 = 0, which is January. "0" gives -1, which the check
					    // below raises to 0.
					    month = month % 12;
					    // month is zero-based here
					    if (month<0) month=0;
					    // The year is clamped to -10000..10000: 20000 becomes 10000, and -20000
					    // becomes -10000.
					    if (year < -10000) {
					    	year = -10000;
					    } else {
						    if (year > 10000) {
						    	year = 10000;
						    }
					    }
					} catch (Exception e) {
					    Log.e(tag, "Integer.parseInt()", e);
					}
					// The toggle's state, true when the picker widget is in use, chooses the
					// source of all three values.
					boolean orientation = ((ToggleButton)d.findViewById(R.id.TBusewidget)).isChecked();
					DatePicker datepick = d.findViewById(R.id.date);
					if (listener != null) {
						// When the toggle is checked, the picker's values are sent and the text
						// fields are ignored, whatever they hold.
						listener.setDate(new int[]{orientation ? datepick.getDayOfMonth() : day, orientation ? datepick.getMonth() : month, orientation ? datepick.getYear() : year});
					}
					dialog.dismiss();
				}
			});
			dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dateDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a TimePicker and three text fields for hours, minutes and seconds. As in the date
	 * dialog, the toggle picks which source OK sends to setTime.
	 */
	public void showTimePicker(final Context context, int[] time) {
		try {
			if (timeDialog != null && timeDialog.isShowing()) { return; }
			// The incoming time is [hours, minutes, seconds].
			final int hours = time[0];
			final int minutes = time[1];
			final int seconds = time[2];
			View view=View.inflate(context, R.layout.otimepicker, null);

			TextView timeheader = view.findViewById(R.id.timeheader);
			final TimePicker timepick = view.findViewById(R.id.time);
			// 24-hour mode keeps the picker's hour in 0..23, the same range the text path allows.
			timepick.setIs24HourView(true);
			LinearLayout timewrap = view.findViewById(R.id.timewrap);
			EditText timehours = view.findViewById(R.id.timehours);
			TextView timedoubledots = view.findViewById(R.id.timedoubledots);
			EditText timeminutes = view.findViewById(R.id.timeminutes);
			TextView timedoubledots1 = view.findViewById(R.id.timedoubledots1);
			EditText timeseconds = view.findViewById(R.id.timeseconds);
			TextView usewidg = view.findViewById(R.id.TVusewidget);
			ToggleButton tb = view.findViewById(R.id.TBusewidget);
			// The final array lets the set-current handler fill the three text fields.
			final EditText[] et = {timehours, timeminutes, timeseconds};
			final Button btntimesetcur=(Button)view.findViewById(R.id.btntimesetcur);
			// Set-current copies the listener's time into both sources, so OK gives the same hours
			// and minutes whichever one the toggle picks.
			btntimesetcur.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						// getCurrentTime must return at least three entries, since indexes 0 to 2
						// are read.
						int[] time = listener.getCurrentTime();
						et[0].setText(Integer.toString(time[0]));
						et[1].setText(Integer.toString(time[1]));
						et[2].setText(Integer.toString(time[2]));
						// Only hours and minutes reach the picker; the seconds go only to the text
						// field.
						VoidMoonApplication.setTimePickerValues(timepick, time[0], time[1]);
					}
				}
			});
			timepick.setVisibility(View.VISIBLE);
			timewrap.setVisibility(View.GONE);
			// The dialog opens with the picker widget showing and the text fields hidden. The
			// toggle switches between the two, and the OK button reads whichever one is checked.
			tb.setChecked(true);
			tb.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (((ToggleButton) v).isChecked()) {
						timepick.setVisibility(View.VISIBLE);
						timewrap.setVisibility(View.GONE);
					} else {
						timepick.setVisibility(View.GONE);
						timewrap.setVisibility(View.VISIBLE);
					}
				}
			});
			btntimesetcur.setText(VoidMoonApplication.getLocalized(context, "btntimesetcur"));
			timeheader.setText(VoidMoonApplication.getLocalized(context, "Timeheader"));
			timedoubledots.setText(":");
			timedoubledots1.setText(":");
			usewidg.setText(VoidMoonApplication.getLocalized(context, "UseWidget"));
			// The fields show plain integers without zero padding, so 9 appears as "9".
			timehours.setText(Integer.toString(hours));
			timeminutes.setText(Integer.toString(minutes));
			timeseconds.setText(Integer.toString(seconds));
			// The picker shows only hours and minutes; the incoming seconds appear only in the
			// text field.
			VoidMoonApplication.setTimePickerValues(timepick, hours, minutes);
			Builder builder = new Builder(context);
			timeDialog = builder.create();
			timeDialog.setView(view);
			timeDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    	// If a parse throws, the values parsed before it are sent without the range
			    	// checks and the rest stay 0, when the text fields are in use.
			    	int hours = 0, minutes = 0, seconds = 0; 
					Dialog d = (Dialog) dialog;
			    	String hoursS = ((EditText)d.findViewById(R.id.timehours)).getText().toString();
			    	String minutesS = ((EditText)d.findViewById(R.id.timeminutes)).getText().toString();
			    	String secondsS = ((EditText)d.findViewById(R.id.timeseconds)).getText().toString();
			    	try {
			    	    hours = Integer.parseInt(hoursS);
			    	    minutes = Integer.parseInt(minutesS);
			    	    seconds = Integer.parseInt(secondsS);
			    	    // An hour outside 0..23 becomes 23, while a bad minute or second becomes
			    	    // 0.
			    	    if (hours < 0 || hours > 23) {
			    	    	hours = 23; 
			    	    }
			    	    if (minutes < 0 || minutes > 59) {
			    	    	minutes = 0; 
			    	    }
			    	    if (seconds < 0 || seconds > 59) {
			    	    	seconds = 0; 
			    	    }
			    	} catch (Exception e) {
			    	    Log.e(tag, "Integer.parseInt()", e);
			    	}
					boolean orientation = ((ToggleButton)d.findViewById(R.id.TBusewidget)).isChecked();
					TimePicker timepick = d.findViewById(R.id.time);
					// The picker is read even when the text fields are chosen; the toggle only
					// decides which values go into the array.
					int[] hhmm = VoidMoonApplication.getTimePickerValues(timepick);
			    	// Example: with the text fields in use, 25:30:70 gives [23, 30, 0], since the
			    	// hour falls back to 23 and the seconds to 0.
			    	int[] time = new int[3];
			    	time[0] = orientation ? hhmm[0] : hours;
			    	time[1] = orientation ? hhmm[1] : minutes;
			    	// The picker has no seconds, so the widget path always sends 0 seconds.
			    	time[2] = orientation ? 0 : seconds;
			    	if (listener != null) {
			    		listener .setTime(time);
			    	}
					dialog.dismiss();
				}
			});
			timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			timeDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the time zone spinner from the layout at the caller's selection. OK passes the
	 * selected item id to setTimeZone.
	 */
	public void showTimeZone(final Context context, int selection) {
		try {
			if (timeZoneDialog != null && timeZoneDialog.isShowing()) { return; }
			View view = View.inflate(context, R.layout.otz, null);
			// The inflated view gets a black background, as in the other spinner and seekbar
			// dialogs.
			view.setBackgroundColor(Color.BLACK);
			TextView tzheader = (TextView) view.findViewById(R.id.tzheader);
			final Spinner settz = (Spinner) view.findViewById(R.id.settz);
			Button btntzsetcur = (Button) view.findViewById(R.id.btntzsetcur);
			// The selection is applied before the dialog is shown, and its meaning follows the
			// entries the layout gives the spinner.
			settz.setSelection(selection);
			// The set-current button hands the listener the spinner rather than an index, so the
			// listener chooses the row.
			btntzsetcur.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						// The listener is handed the spinner itself, so it can change the
						// selection while the dialog stays open.
						listener.setTimeZoneSpinner(settz);
					}
				}
			});
			tzheader.setText(VoidMoonApplication.getLocalized(context, "TimeZoneheader"));
			btntzsetcur.setText(VoidMoonApplication.getLocalized(context, "btntzsetcur"));
			Builder builder = new Builder(context);
			timeZoneDialog = builder.create();
			timeZoneDialog.setView(view);
			timeZoneDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The spinner's item id is passed on as the time zone index. It is the same
					// kind of index the caller passes in as the selection.
					int selTZ = (int) ((Spinner)((Dialog) dialog).findViewById(R.id.settz)).getSelectedItemId();
			    	if (listener != null) {
			    		listener.setTimeZone(selTZ);
			    	}
					dialog.dismiss();
				}
			});
			timeZoneDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			timeZoneDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a four-entry twilight spinner, built here with an ArrayAdapter, and sends the chosen
	 * position to setSunDegree.
	 */
	public void showSunDegree(final Context context, int selection) {
		try {
			if (sunDegreeDialog != null && sunDegreeDialog.isShowing()) { return; }
			View view = View.inflate(context, R.layout.osundeg, null);
			view.setBackgroundColor(Color.BLACK);
			TextView sundegheader = (TextView) view.findViewById(R.id.sundegheader);
	        final Spinner setsundeg=(Spinner)view.findViewById(R.id.setsundeg);
	      // The suffix on each entry is built from this code point.
	      String DEG=VoidMoonApplication.codePointToString(176);
	      List<String> list = Arrays.asList(
	          VoidMoonApplication.getLocalized(context, "defaulttwilight")+" ~0" +DEG,
	          VoidMoonApplication.getLocalized(context, "civiltwilight")+" ~6" +DEG,
	          VoidMoonApplication.getLocalized(context, "nauticaltwilight")+" ~12" +DEG,
	          VoidMoonApplication.getLocalized(context, "Astrotwilight")+" ~18" +DEG
	         );
	      // The adapter is set before setSelection, so the caller's index refers to these four
	      // entries: 0 default, 1 civil, 2 nautical, 3 astronomical.
	      ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
	        android.R.layout.simple_spinner_item, list);
	      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      setsundeg.setAdapter(dataAdapter);
		  final Button btnsundegreset = (Button) view.findViewById(R.id.btnsundegreset);
			setsundeg.setSelection(selection);
	        btnsundegreset.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	// Reset always selects the first entry, index 0.
		        	setsundeg.setSelection(0);
	        	}
			});
	        sundegheader.setText(VoidMoonApplication.getLocalized(context, "aboutsundegdialog"));
	        btnsundegreset.setText(VoidMoonApplication.getLocalized(context, "resettextdialog"));
			Builder builder = new Builder(context);
			sunDegreeDialog = builder.create();
			sunDegreeDialog.setView(view);
			sunDegreeDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// With an ArrayAdapter the item id is the position, so 0..3 follows the list
					// order above, from default to astronomical.
					int sundeg = (int) ((Spinner)((Dialog) dialog).findViewById(R.id.setsundeg)).getSelectedItemId();
			    	if (listener != null) {
			    		listener.setSunDegree(sundeg);
			    	}
					dialog.dismiss();
				}
			});
			sunDegreeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			sunDegreeDialog.show();
		} catch (Exception e) {
			// A failure while building is logged, and then no dialog is shown.
			Log.e(tag, "", e);
		}
	}

	/**
	 * Shows the auto, north and south choices in the shared spinner layout and sends the chosen
	 * position to setHemisphere.
	 */
	public void showHemisphere(final Context context, int selection) {
		try {
			if (hemisphereDialog != null && hemisphereDialog.isShowing()) { return; }
			// This reuses the sun-degree layout and ids, with a hemisphere list in place of the
			// degree list.
			View view = View.inflate(context, R.layout.osundeg, null);
			view.setBackgroundColor(Color.BLACK);
			TextView sundegheader = (TextView) view.findViewById(R.id.sundegheader);
	        final Spinner setsundeg=(Spinner)view.findViewById(R.id.setsundeg);
	      List<String> list = Arrays.asList(
	          VoidMoonApplication.getLocalized(context, "autoHemi"),
	          VoidMoonApplication.getLocalized(context, "NorthHemi"),
	          VoidMoonApplication.getLocalized(context, "SouthHemi")
	         );
	      ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
	        android.R.layout.simple_spinner_item, list);
	      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      setsundeg.setAdapter(dataAdapter);
		  final Button btnsundegreset = (Button) view.findViewById(R.id.btnsundegreset);
			// The selection is set after the adapter, so 1 picks north and 2 picks south.
			setsundeg.setSelection(selection);
	        btnsundegreset.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	// Reset selects auto, index 0.
		        	setsundeg.setSelection(0);
	        	}
			});
	        sundegheader.setText(VoidMoonApplication.getLocalized(context, "abouthemispheredialog"));
	        btnsundegreset.setText(VoidMoonApplication.getLocalized(context, "resettextdialog"));
			Builder builder = new Builder(context);
			hemisphereDialog = builder.create();
			hemisphereDialog.setView(view);
			hemisphereDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The position follows the list order: 0 for auto, 1 for north, 2 for south.
					int sundeg = (int) ((Spinner)((Dialog) dialog).findViewById(R.id.setsundeg)).getSelectedItemId();
			    	if (listener != null) {
			    		listener.setHemisphere(sundeg);
			    	}
					dialog.dismiss();
				}
			});
			hemisphereDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			hemisphereDialog.show();
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	/**
	 * Offers disk center or disk bottom and sends 0 or 1 to setDiskPosition.
	 */
	public void showDiskPosition(final Context context, int selection) {
		try {
			if (diskPositionDialog != null && diskPositionDialog.isShowing()) { return; }
			// This reuses the sun-degree layout and ids, with a two-entry list.
			View view = View.inflate(context, R.layout.osundeg, null);
			view.setBackgroundColor(Color.BLACK);
			TextView sundegheader = (TextView) view.findViewById(R.id.sundegheader);
	        final Spinner setsundeg=(Spinner)view.findViewById(R.id.setsundeg);
	      List<String> list = Arrays.asList(
	          VoidMoonApplication.getLocalized(context, "diskcenter"),
	          VoidMoonApplication.getLocalized(context, "diskbottom")
	         );
	      ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
	        android.R.layout.simple_spinner_item, list);
	      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      setsundeg.setAdapter(dataAdapter);
		  final Button btnsundegreset = (Button) view.findViewById(R.id.btnsundegreset);
			// selection indexes this two-entry list: 0 for center, 1 for bottom.
			setsundeg.setSelection(selection);
	        btnsundegreset.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	// Reset selects disk center.
		        	setsundeg.setSelection(0);
	        	}
			});
	        sundegheader.setText(VoidMoonApplication.getLocalized(context, "aboutdiskposdialog"));
	        btnsundegreset.setText(VoidMoonApplication.getLocalized(context, "resettextdialog"));
			Builder builder = new Builder(context);
			diskPositionDialog = builder.create();
			diskPositionDialog.setView(view);
			diskPositionDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int sundeg = (int) ((Spinner)((Dialog) dialog).findViewById(R.id.setsundeg)).getSelectedItemId();
					// The list has two entries, so index 0 or 1 is passed on. Any larger id is
					// capped at 1.
					if (sundeg > 1) { sundeg = 1; }
			    	if (listener != null) {
			    		listener.setDiskPosition(sundeg);
			    	}
					dialog.dismiss();
				}
			});
			diskPositionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			diskPositionDialog.show();
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	/**
	 * Offers NO and YES and sends 0 or 1 to setRefraction.
	 */
	public void showRefraction(final Context context, int selection) {
		try {
			if (refractionDialog != null && refractionDialog.isShowing()) { return; }
			// This reuses the sun-degree layout and ids, with a NO/YES list.
			View view = View.inflate(context, R.layout.osundeg, null);
			view.setBackgroundColor(Color.BLACK);
			TextView sundegheader = (TextView) view.findViewById(R.id.sundegheader);
	        final Spinner setsundeg=(Spinner)view.findViewById(R.id.setsundeg);
	      List<String> list = Arrays.asList(
	          VoidMoonApplication.getLocalized(context, "NO"),
	          VoidMoonApplication.getLocalized(context, "YES")
	         );
	      ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
	        android.R.layout.simple_spinner_item, list);
	      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      setsundeg.setAdapter(dataAdapter);
		  final Button btnsundegreset = (Button) view.findViewById(R.id.btnsundegreset);
			// 0 selects NO and 1 selects YES, the same values the OK button sends.
			setsundeg.setSelection(selection);
	        btnsundegreset.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	// Reset selects NO.
		        	setsundeg.setSelection(0);
	        	}
			});
	        sundegheader.setText(VoidMoonApplication.getLocalized(context, "aboutrefractiondialog"));
	        btnsundegreset.setText(VoidMoonApplication.getLocalized(context, "resettextdialog"));
			Builder builder = new Builder(context);
			refractionDialog = builder.create();
			refractionDialog.setView(view);
			refractionDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int sundeg = (int) ((Spinner)((Dialog) dialog).findViewById(R.id.setsundeg)).getSelectedItemId();
					// The list has two entries, NO at 0 and YES at 1. Any larger id is capped at
					// 1.
					if (sundeg > 1) { sundeg = 1; }
			    	if (listener != null) {
			    		listener.setRefraction(sundeg);
			    	}
					dialog.dismiss();
				}
			});
			refractionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			refractionDialog.show();
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	/**
	 * Shows a seekbar that maps VoidMoonApplication.fontScale to progress 0 and 1 to progress 100.
	 * scaleFactor sets the starting position, and fontScaleDefault is where reset moves it.
	 */
	public void showTextScale(final Context context, float scaleFactor,
			final float fontScaleDefault) {
		try {
			if (textScaleDialog != null && textScaleDialog.isShowing()) { return; }
			View view = View.inflate(context, R.layout.otextscale, null);
			view.setBackgroundColor(Color.BLACK);
			TextView scaleheader = (TextView) view.findViewById(R.id.scaleheader);
	        final SeekBar seekBar=(SeekBar)view.findViewById(R.id.seekBar);
	        // Maps a scale in [fontScale, 1] onto progress 0..100. For example, if fontScale were
	        // 0.5, a scale of 0.75 gives (0.25*100)/0.5 = 50. This needs fontScale to differ from
	        // 1.
	        seekBar.setProgress((int) (((scaleFactor-VoidMoonApplication.fontScale)*100)/(1-VoidMoonApplication.fontScale)));
			// The layout's btnopendef button serves as the reset button here.
			Button btnopennews=(Button)view.findViewById(R.id.btnopendef);
		        btnopennews.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		// Reset moves only the seekbar; the scale is applied when the positive
		        		// button is pressed.
		        		seekBar.setProgress((int) (((fontScaleDefault-VoidMoonApplication.fontScale)*100)/(1-VoidMoonApplication.fontScale)));
		        	}
				});
		        btnopennews.setText(VoidMoonApplication.getLocalized(context, "resettextdialog"));
		        scaleheader.setText(VoidMoonApplication.getLocalized(context, "abouttextsizedialog"));
			Builder builder = new Builder(context);
			textScaleDialog = builder.create();
			textScaleDialog.setView(view);
			textScaleDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The inverse of the progress mapping: if fontScale were 0.5, progress 50
					// gives 0.5*0.5 + 0.5 = 0.75.
					float scaleFactor = ((SeekBar)((Dialog) dialog).findViewById(R.id.seekBar)).getProgress()/100.0f * (1-VoidMoonApplication.fontScale) + VoidMoonApplication.fontScale;
			    	if (listener != null) {
			    		listener.setTextScale(scaleFactor);
			    	}
					dialog.dismiss();
				}
			});
			textScaleDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			textScaleDialog.show();
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	/**
	 * Shows the new-feature notice with a detail button that opens aview. A ticked "do not remind"
	 * hides it for good under the _ROTATE_ suffix.
	 */
	public void showNews(final Context c, final SharedPreferences sp,final String aview) {
		try {
			if (newsDialog != null && newsDialog.isShowing()) { return; }
			// Once the user has ticked "do not remind", this notice is never shown again.
			if (isMessageHidden(sp, "_ROTATE_")) { return; }
			View view=View.inflate(c,R.layout.onews, null);
			TextView newstitle=(TextView)view.findViewById(R.id.newstitle);
		    TextView newstext=(TextView)view.findViewById(R.id.newstext);
			Button btnopennews=(Button)view.findViewById(R.id.btnopennews);
			Button btnshop = (Button) view.findViewById(R.id.btnshop);
			// The shop button is shared with the news layout but is hidden here.
			btnshop.setVisibility(View.GONE);
		    TextView tvdonotremind=(TextView)view.findViewById(R.id.tvdonotremind);
		    ToggleButton TBdonotremind=(ToggleButton)view.findViewById(R.id.TBdonotremind);
		        newstitle.setText(VoidMoonApplication.getLocalized(c, "AboutAppNewFeature"));
				newstext.setText(VoidMoonApplication.getLocalized(c, "AboutAppNewFeatureDetail"));
		        btnopennews.setText(VoidMoonApplication.getLocalized(c, "Detailedmanual"));
		        btnopennews.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
				        String newsview=aview;
				        // A null or empty link makes the button do nothing rather than start a
				        // view intent with no data.
				        if(newsview==null||newsview.length()==0) return;
				    	Intent inst = new Intent(Intent.ACTION_VIEW);
					        inst.setData(Uri.parse(newsview));
					        // The context is checked before the activity is started, so with a
					        // null context the click does nothing.
					        if (c != null)		    	
					    	c.startActivity(inst);
		        	}
				});
		    tvdonotremind.setText(VoidMoonApplication.getLocalized(c, "tvdonotremind"));
		    // The toggle starts unticked on every show, so the notice keeps appearing until the
		    // user ticks it and closes the dialog.
		    TBdonotremind.setChecked(false);
			Builder builder=new AlertDialog.Builder(c);
			newsDialog=builder.create();
			newsDialog.setView(view);
				newsDialog.setButton(DialogInterface.BUTTON_POSITIVE, c.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The toggle is read through the dialog, so the same lookup also works in the
					// cancel handler below.
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					// When the toggle is unticked nothing is written, so an earlier hide is never
					// undone here.
					if (isClickedI)	setMessageHidden(sp, "_ROTATE_");
					dialog.dismiss();
				}
			});
			// Cancelling saves the "do not remind" choice too, so it is not lost when the user
			// backs out.
			newsDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					if (isClickedI)	setMessageHidden(sp, "_ROTATE_");
					dialog.dismiss();
				}
		    });
			newsDialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Takes the same arguments as showNews and shows nothing.
	 */
	public void showNothing(final Context c, final SharedPreferences sp,final String aview) {
	}	

	/**
	 * Lets the user set the text scale and three toggles stored as USETEXT, USEBATCH and
	 * USEALPHAANIM. OK saves them, sets the first-run key and reports them through setTextOptions.
	 */
	public void showTextProperties(final Context context, final SharedPreferences sp, float scaleFactor,
			final float fontScaleDefault, boolean isFirstRun) {
		try {
			if (textPropertiesDialog != null && textPropertiesDialog.isShowing()) { return; }
			// On a first run the dialog is skipped once this key has been saved by the OK button.
			// Calls that are not first runs always show it.
			if (isFirstRun && sp.getBoolean("ISSTARTED120160324031308", false)) {return;}//dont show details twice
			View view=View.inflate(context,R.layout.otextsize, null);
			TextView title=(TextView)view.findViewById(R.id.title);
			TextView scaleheader = (TextView) view.findViewById(R.id.scaleheader);
	        final SeekBar seekBar=(SeekBar)view.findViewById(R.id.seekBar);
	        // TAG_0 keeps the scale at open time and is used for change detection. TAG_1 keeps the
	        // default scale used by the reset button.
	        seekBar.setTag(R.id.TAG_0,scaleFactor);
	        seekBar.setTag(R.id.TAG_1,fontScaleDefault);
	        seekBar.setProgress((int) (((scaleFactor-VoidMoonApplication.fontScale)*100)/(1-VoidMoonApplication.fontScale)));
	        final Button btnopennews=(Button)view.findViewById(R.id.btnopendef);
		    TextView TVisUseText=(TextView)view.findViewById(R.id.TVisUseText);
		    final ToggleButton TBisUseText=(ToggleButton)view.findViewById(R.id.TBisUseText);
		    TextView TVisUseBatch=(TextView)view.findViewById(R.id.TVisUseBatch);
		    final ToggleButton TBisUseBatch=(ToggleButton)view.findViewById(R.id.TBisUseBatch);
		    TextView TVisUseAnim=(TextView)view.findViewById(R.id.TVisUseAnim);
		    final ToggleButton TBisUseAnim=(ToggleButton)view.findViewById(R.id.TBisUseAnim);
		    // Missing keys default to text off, batch on and animation on.
		    boolean isUseTextVal=sp.getBoolean("USETEXT", false);
		    boolean isUseBatchVal=sp.getBoolean("USEBATCH", true);
		    boolean isUseAnimVal=sp.getBoolean("USEALPHAANIM", true);
		    // The toggles' stored values at open time are kept as tags. The reset button restores
		    // them, and the OK button compares against them.
		    TBisUseText.setTag(R.id.TAG_0, isUseTextVal);
		    TBisUseBatch.setTag(R.id.TAG_0, isUseBatchVal);
		    TBisUseAnim.setTag(R.id.TAG_0, isUseAnimVal);
		        // Reset moves the seekbar to the default scale, but it restores the toggles to
		        // their saved values, not to defaults.
		        btnopennews.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		try {
					      // These values come from the tags set above rather than from
					      // preferences. If a tag cast fails, the catch leaves the controls as
					      // they were.
					      float fontScaleDefaultl=(Float)seekBar.getTag(R.id.TAG_1);
					      boolean isUseTextL=(Boolean)TBisUseText.getTag(R.id.TAG_0);
					      boolean   isUseAnimL=(Boolean)TBisUseAnim.getTag(R.id.TAG_0);
					      boolean isUseBatchL=(Boolean)TBisUseBatch.getTag(R.id.TAG_0);
			        		seekBar.setProgress((int) (((fontScaleDefaultl-VoidMoonApplication.fontScale)*100)/(1-VoidMoonApplication.fontScale)));
			        		TBisUseText.setChecked(isUseTextL);
			        		TBisUseAnim.setChecked(isUseAnimL);
			        		TBisUseBatch.setChecked(isUseBatchL);
						} catch (Exception e) {}
		        	}
			    });
		        btnopennews.setText(VoidMoonApplication.getLocalized(context, "resettextdialog"));

				try {
					// If the HTML title fails to render, the plain title is used instead.
					title.setText(VoidMoonApplication.toSpanned("<big><b>"+VoidMoonApplication.getLocalized(context, "TextProperties")+"</b></big>"));
		      } catch (Exception e) {
		    	  title.setText(VoidMoonApplication.getLocalized(context, "TextProperties"));
			      }

		        scaleheader.setText(VoidMoonApplication.getLocalized(context, "abouttextsizedialog"));
		        TVisUseText.setText(VoidMoonApplication.getLocalized(context, "TVisUseText"));
		        TVisUseBatch.setText(VoidMoonApplication.getLocalized(context, "TVisUseBatch"));
		        TVisUseAnim.setText(VoidMoonApplication.getLocalized(context, "TVisUseAnim"));
			    // The toggles are set after the reset handler is attached, from the same values
			    // stored in their tags.
			    TBisUseText.setChecked(isUseTextVal);
			    TBisUseBatch.setChecked(isUseBatchVal);
			    TBisUseAnim.setChecked(isUseAnimVal);
			Builder builder = new Builder(context);
			textPropertiesDialog = builder.create();
			textPropertiesDialog.setView(view);
				textPropertiesDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						  boolean isUseTextI = ((ToggleButton) ((Dialog) dialog)
										.findViewById(R.id.TBisUseText)).isChecked();
					      boolean isUseAnim = ((ToggleButton) ((Dialog) dialog)
									.findViewById(R.id.TBisUseAnim)).isChecked();
					      // Example: if fontScale were 0.5, progress 100 gives 1.0 and progress 0
					      // gives 0.5.
					      float scaleFactorI = ((SeekBar) ((Dialog) dialog).findViewById(R.id.seekBar))
									.getProgress() / 100.0f * (1 - VoidMoonApplication.fontScale) + VoidMoonApplication.fontScale;
						// Clamps the result to [fontScale, 1] so that a seekbar beyond 0..100
						// cannot give an out-of-range scale.
						if (scaleFactorI < VoidMoonApplication.fontScale)
							scaleFactorI = VoidMoonApplication.fontScale;
						if (scaleFactorI > 1)
							scaleFactorI = 1;
					    boolean isUseBatch = ((ToggleButton) ((Dialog) dialog)
										.findViewById(R.id.TBisUseBatch)).isChecked();
				    	boolean changed = false;
				    	// These casts need the tags set while the dialog was built. A mistyped tag
				    	// throws, and the catch then skips both saving and the callback.
				    	boolean isUseTextLast=(Boolean)TBisUseText.getTag(R.id.TAG_0);
				    	boolean isUseAnimLast=(Boolean)TBisUseAnim.getTag(R.id.TAG_0);
				    	boolean isUseBatchLast=(Boolean)TBisUseBatch.getTag(R.id.TAG_0);
				    	float scaleFactorLast=(Float)seekBar.getTag(R.id.TAG_0);
				    	
				    	// The changed flag sent to the listener is true if any toggle differs from
				    	// its value at open time, or if the scale moved by more than 0.1. A move
				    	// of exactly 0.1 or less counts as unchanged.
				    	if (isUseBatch != isUseBatchLast) {
				    		changed = true;
				    	}
				    	if ((isUseAnim != isUseAnimLast) || (isUseTextI != isUseTextLast)
				    		|| (Math.abs(scaleFactorI - scaleFactorLast) > 0.1)) {changed=true;}
					    // All four values are written even when changed is false.
					    SharedPreferences.Editor e = sp.edit();
					    e.putBoolean("USETEXT", isUseTextI);
					    e.putBoolean("USEBATCH", isUseBatch);
					    e.putBoolean("USEALPHAANIM", isUseAnim);
					    e.putFloat("SCALEFACTOR", scaleFactorI);
					    // Setting this key stops a later first-run call from showing the dialog
					    // again. The check near the top tests the same key.
					    e.putBoolean("ISSTARTED120160324031308", true);
					    // commit writes synchronously, so the saved values are in place before the
					    // listener is called.
					    e.commit();
				    	if (listener != null) {
				    		listener.setTextOptions(changed, isUseTextI, isUseAnim, isUseBatch, scaleFactorI);
				    	}
					} catch (Exception ex) {}
					// Dismiss sits outside the try, so the dialog closes even when saving or the
					// callback threw.
					dialog.dismiss();
				}
			});
				// Cancelling saves nothing and calls no listener. The first-run key stays unset,
				// so a later first-run call shows the dialog again.
				textPropertiesDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					 dialog.dismiss();
				}
			});
			textPropertiesDialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the new-version notice with a button that opens the app's store page, and stores each
	 * hide under the version number mlastnewsver.
	 */
	public void showNewVersion(final Context context, final SharedPreferences sp, long mlastnewsver) {
		// The hide key includes the version number, so hiding one version's notice does not hide
		// the notice for a different number.
		final String sfx=Long.toString(mlastnewsver);
		try {
			if (newVersionDialog != null && newVersionDialog.isShowing()) { return; }
			// The hidden check comes before any inflation, so a hidden notice builds no view.
			if (isMessageHidden(sp, "_NEWVER_SFX_" + sfx))
				return;
			View view = View.inflate(context, R.layout.onews, null);
			TextView newstitle=(TextView)view.findViewById(R.id.newstitle);
		    TextView newstext=(TextView)view.findViewById(R.id.newstext);
			Button btnopennews=(Button)view.findViewById(R.id.btnopennews);
			Button btnshop = (Button) view.findViewById(R.id.btnshop);
			btnshop.setVisibility(View.GONE);
		    TextView tvdonotremind=(TextView)view.findViewById(R.id.tvdonotremind);
		    ToggleButton TBdonotremind=(ToggleButton)view.findViewById(R.id.TBdonotremind);

			// If HTML rendering fails, both texts are shown plain.
			try {
		        newstitle.setText(Html.fromHtml("<big><b>"+VoidMoonApplication.getLocalized(context, "news")+"</b></big>"));
		        newstext.setText(Html.fromHtml("<monospace>"+VoidMoonApplication.getLocalized(context, "wehaveanewversion")+"</monospace>"));
		      } catch (Exception e) {
		        newstitle.setText(VoidMoonApplication.getLocalized(context, "news"));
		        newstext.setText(VoidMoonApplication.getLocalized(context, "wehaveanewversion"));
		      }
		        btnopennews.setText(VoidMoonApplication.getLocalized(context, "InstallMSG0"));
		        btnopennews.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		    			// This button only opens the store; it neither hides nor dismisses the
		    			// dialog.
		    			VoidMoonApplication.openSelfInStore(context);
		        	}
				});
		    tvdonotremind.setText(VoidMoonApplication.getLocalized(context, "tvdonotremind"));
		    TBdonotremind.setChecked(false);
			Builder builder = new Builder(context);
			newVersionDialog = builder.create();
			newVersionDialog.setView(view);
			newVersionDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					// Ticking hides only this version's notice, and a different version number
					// builds a new key.
					if (isClickedI)	setMessageHidden(sp, "_NEWVER_SFX_" + sfx);
					dialog.dismiss();
				}
			});
			// Cancelling saves the "do not remind" choice just like the positive button does.
			newVersionDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					if (isClickedI)	setMessageHidden(sp, "_NEWVER_SFX_" + sfx);
					dialog.dismiss();
				}
			});
			newVersionDialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows an offer notice with a detail button. The hide key is computed once per call, before
	 * the dialog is built, so the open dialog writes the same key it checked.
	 */
	public void showGift(final Context context, final SharedPreferences sp) {
		// The hide key is built from the current time formatted with yearMonthFormat. The dialog shows
		// again whenever that formatted text differs from the one the user hid.
		final String sfx=VoidMoonApplication.yearMonthFormat.format(System.currentTimeMillis());
		try {
			if (giftDialog != null && giftDialog.isShowing()) { return; }
			if (isMessageHidden(sp, "_GIFTVER_SFX_" + sfx))
				return;
			View view = View.inflate(context, R.layout.onews, null);
			TextView newstitle=(TextView)view.findViewById(R.id.newstitle);
		    TextView newstext=(TextView)view.findViewById(R.id.newstext);
			Button btnopennews=(Button)view.findViewById(R.id.btnopennews);
			Button btnshop = (Button) view.findViewById(R.id.btnshop);
			btnshop.setVisibility(View.GONE);
		    TextView tvdonotremind=(TextView)view.findViewById(R.id.tvdonotremind);
		    ToggleButton TBdonotremind=(ToggleButton)view.findViewById(R.id.TBdonotremind);

		        newstitle.setText(VoidMoonApplication.getLocalized(context, "offer"));
		        newstext.setText(VoidMoonApplication.getLocalized(context, "giftifagooduser"));
		        btnopennews.setText(VoidMoonApplication.getLocalized(context, "Detailedmanual"));
		        btnopennews.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		    			// The detail button passes a fixed address to NewsLoader.openUrl and
		    			// leaves the dialog open.
		    			NewsLoader.openUrl(context, "http://app.example/forwarded/index.html?gift=1");
		        	}
				});
		    tvdonotremind.setText(VoidMoonApplication.getLocalized(context, "tvdonotremind"));
		    TBdonotremind.setChecked(false);
			Builder builder = new Builder(context);
			giftDialog = builder.create();
			giftDialog.setView(view);
			giftDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					// Ticking hides the notice only for this call's suffix.
					if (isClickedI)	setMessageHidden(sp, "_GIFTVER_SFX_" + sfx);
					dialog.dismiss();
				}
			});
			// Cancelling saves the "do not remind" choice just like the positive button does.
			giftDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					if (isClickedI)	setMessageHidden(sp, "_GIFTVER_SFX_" + sfx);
					dialog.dismiss();
				}
			});
			giftDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows one news item with its title, text, from and till times, an optional shop button and a
	 * link button. Hiding is stored per item id.
	 */
	public void showMessage(final Context c, final SharedPreferences sp, final NewsLoader.NewsItem item, final boolean isBrandNew) {
		// Items that are invalid or not meant for full display are dropped before any hidden flag
		// or dialog is touched.
		if (!item.valid) return;
		if (!item.showInFull) return;
		// The shop button is offered only for shop items that are not brand new.
		final boolean isShopShown=item.showInShop&&(!isBrandNew);
		// Hiding is per news item id, so a new id is shown even if earlier items were hidden.
		if (isMessageHidden(sp, "MSG_DATA_" + Long.toString(item.id)))	return;
		try {
			if (messageDialog != null && messageDialog.isShowing()) { return; }
			View view = View.inflate(c, R.layout.onews, null);
			TextView newstitle=(TextView)view.findViewById(R.id.newstitle);
		    TextView newstext=(TextView)view.findViewById(R.id.newstext);
			Button btnopennews=(Button)view.findViewById(R.id.btnopennews);
			Button btnshop = (Button) view.findViewById(R.id.btnshop);
			// Visibility and the click handler both follow isShopShown alone, so a hidden shop
			// button gets no handler.
			btnshop.setVisibility(isShopShown ? View.VISIBLE : View.GONE);
			if (isShopShown) {
				btnshop.setText(VoidMoonApplication.getLocalized(c, "Shop"));
				btnshop.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		// CLEAR_TOP reuses an AShop already in the back stack and removes the
		        		// activities above it.
		        		Intent intent = new Intent(c, AShop.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		c.startActivity(intent);
		        	}
				});
			}
		    TextView tvdonotremind=(TextView)view.findViewById(R.id.tvdonotremind);
		    ToggleButton TBdonotremind=(ToggleButton)view.findViewById(R.id.TBdonotremind);
			try {
				// A title that fails to render as HTML falls back to the raw title text.
				if (item.useHtml) {
					newstitle.setText(VoidMoonApplication.toSpanned("<big><b>" + item.title + "</b></big>"));
				} else {
			        newstitle.setText(item.title);
				}
		      } catch (Exception e) {
		        newstitle.setText(item.title);
		      }
			// HTML items have their text and date range rendered as markup. If that rendering
			// throws, the same text is shown plain with a newline instead of the line breaks.
			if (item.useHtml) {
				try {
					// The from time uses dayTimeFormat and the till time dayTimeZoneFormat, joined
					// by a separator character between spaces. The plain paths below keep the same
					// order.
					newstext.setText(VoidMoonApplication.toSpanned(item.text
							+ "<br/><br/><b>"
							+ VoidMoonApplication.dayTimeFormat.format(item.fromTime) + " " + VoidMoonApplication.codePointToString(8212) + " "
							+ VoidMoonApplication.dayTimeZoneFormat.format(item.tillTime)
							+ "</b><br/>"));
				} catch (Exception e) {
					newstext.setText(item.text 
							+ "\n "
							+ VoidMoonApplication.dayTimeFormat.format(item.fromTime) + " " + VoidMoonApplication.codePointToString(8212) + " "
							+ VoidMoonApplication.dayTimeZoneFormat.format(item.tillTime));
				}
			} else {
				newstext.setText(item.text 
							+ "\n "
							+ VoidMoonApplication.dayTimeFormat.format(item.fromTime) + " " + VoidMoonApplication.codePointToString(8212) + " "
							+ VoidMoonApplication.dayTimeZoneFormat.format(item.tillTime));
			}
		        // The link button's label and address both come from the item, and the address is
		        // captured in a final local for the click handler.
		        btnopennews.setText(item.urlText);
		        final String url = item.url;
		       		        btnopennews.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
				        String newsview=url;
				        // A null or empty item URL makes the button do nothing.
				        if(newsview==null||newsview.length()==0) return;
				    	Intent inst = new Intent(Intent.ACTION_VIEW);
					        inst.setData(Uri.parse(newsview));
					        // A null context skips starting the activity, as in showNews.
					        if (c != null)		    	
					    	c.startActivity(inst);
		        	}
				});
		    // This notice uses the "donotremindmore" label, while the other notices use
		    // "tvdonotremind".
		    tvdonotremind.setText(VoidMoonApplication.getLocalized(c, "donotremindmore"));
		    TBdonotremind.setChecked(false);
			Builder builder = new Builder(c);
			messageDialog = builder.create();
			messageDialog.setView(view);
			messageDialog.setButton(DialogInterface.BUTTON_POSITIVE, c.getString(android.R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					// The id is the same one checked before the dialog was built, so a ticked item
					// is skipped on the next call.
					if (isClickedI)	setMessageHidden(sp, "MSG_DATA_" + Long.toString(item.id));
					dialog.dismiss();
				}
			});
			// Cancelling, by back or by touching outside, saves the "do not remind" choice just
			// like the positive button does.
			messageDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					boolean isClickedI = ((ToggleButton)((Dialog) dialog).findViewById(R.id.TBdonotremind)).isChecked();
					// This cancel handler does not call dismiss itself; the cancel already closes
					// the dialog.
					if (isClickedI)	setMessageHidden(sp, "MSG_DATA_" + Long.toString(item.id));
				}
		    });
			messageDialog.show();
		} catch (Exception e) {
		}
	}
	

	/**
	 * The key is the common prefix plus the caller's suffix. For example, suffix "_NEWVER_SFX_42"
	 * gives "SHOW_ABOUT_MESSAGES_NEWVER_SFX_42".
	 */
	private static void setMessageHidden(SharedPreferences sp, String sfx) {
		SharedPreferences.Editor e = sp.edit();
		// The stored value is always true, and isMessageHidden only checks that the key exists.
		e.putBoolean("SHOW_ABOUT_MESSAGES" + sfx, true);
		// commit writes before it returns, so an isMessageHidden call right after finds the key.
		e.commit();
	}

	/**
	 * The prefix must match the one in setMessageHidden, or hidden notices would show again.
	 */
	private static boolean isMessageHidden(SharedPreferences sp, String sfx) {
		// With no preferences object nothing counts as hidden, so the message is shown.
		if (sp==null) return false;
		// Only the key's presence counts, not its stored value. Once setMessageHidden has run for
		// a suffix, that message stays hidden. A null preferences object means nothing is hidden.
		return sp.contains("SHOW_ABOUT_MESSAGES" + sfx);
	}

}
