/*
 * Shows a list of long arrays as rows of a custom layout, one row per entry. Each entry holds two
 * zero-based indices, shown one-based as "a(b)" text, and two millisecond times, shown as a range
 * in the given time zone. Row size and column widths are derived from the parent's current size
 * and the scale factor.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PlanetAdapter extends ArrayAdapter<long[]> 
{
	private Context context;
	private List<long[]> items;
	
	/**
	 * The format is static, so the time zone set by the most recent constructor applies to every
	 * instance.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM HH:mm", Locale.getDefault());
	
	private float scale = 1.0f;
	
	public PlanetAdapter(final Context context, final List<long[]> items, final String timezone,
			final float scale) {
		super(context, R.layout.items, items);
		this.context = context;
		this.items = items;
		dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
		this.scale = scale;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		float w = parent.getWidth();
		// row height: the list height split into 13/scale rows
		float h = parent.getHeight() / (13.0f/scale);
		
		// p is the left column width, w scaled by the cube of goldenRatioInverse, and d is the
		// width left for the date column.
		float p = 
				(float)(w * 
				Math.pow(VoidMoonApplication.goldenRatioInverse, 3.0));
		float d = w - p;
		
		VRelativeLayout v = (VRelativeLayout)convertView;
		boolean isnew = false;
		if(v == null) {
			v = (VRelativeLayout)View.inflate(context, R.layout.items, null);
			v.setBounds(0.0f, 0.0f, w, h);
			v.applyPosition();
			isnew = true;
		}
		
		VView planet = (VView)v.findViewById(R.id.planet_t);
		VView date = (VView)v.findViewById(R.id.thedate);
		VView tattva = (VView)v.findViewById(R.id.showtattva);
		planet.setTextColor(0xFFE4B639);
		date.setTextColor(Color.WHITE);
		tattva.setTextColor(Color.WHITE);
		tattva.setTextRaw("");
		tattva.setVisibility(View.GONE);
		
		// Frames are set only on newly inflated rows, so a recycled row keeps the frames it got
		// when it was created, even if the parent has since changed size.
		if(isnew) {
			planet.setFrame(p * .5f, h *.5f, p * scale, h * scale);
			date.setFrame(w - d * .5f, h *.5f, d * scale, h * scale);
		}
		// Shows entry [1] plus one, then entry [0] plus one in parentheses, so {2, 4, ...} reads
		// "5(3)".
		planet.setTextOpt(true, Long.toString(items.get(position)[1] + 1) + 
				"(" + Long.toString(items.get(position)[0] + 1) + ")"
				);
		// Entries [2] and [3] are formatted as a start time and an end time joined by a dash.
		date.setTextOpt(true, dateFormat.format(items.get(position)[2]) + " " + 
				VoidMoonApplication.codePointToString(0x2014) + " " + 
				dateFormat.format(items.get(position)[3]));
		
		return v;
	}

}
