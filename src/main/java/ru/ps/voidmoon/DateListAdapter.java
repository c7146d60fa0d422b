/*
 * Shows consecutive timestamps as numbered intervals, each row spanning one timestamp to the next,
 * formatted in the time zone passed to the constructor. Rows are recycled, so layout is computed
 * only when a row is first inflated, while colours and text are rebound every time. The selected
 * index is drawn in a different colour.
 */
package ru.ps.voidmoon;

import static ru.ps.voidmoon.VoidMoonApplication.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public	class DateListAdapter extends ArrayAdapter<Long>{

	private List<Long> data;
	private Context context;
	private int selected = 0;
	private float scale = 1.0f;
	/**
	 * Static, so the most recent constructor's time zone applies to every instance.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM HH:mm", Locale.getDefault());
		

	public DateListAdapter(Context context, ArrayList<Long> data, int selected, String tz, float scale) {
		super(context, R.layout.items,data);
		this.context = context;
		this.data = data;
		this.selected = selected;
		this.scale = scale;
		dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		final VRelativeLayout newView;
		boolean b = false;
		float width = parent.getWidth();
		// A 1300-pixel parent gives rows of 100 at scale 1 and 130 at scale 1.3.
		float height = parent.getHeight()/(13.0f/scale);
		float itemWidth = (float) (width * Math.pow(goldenRatioInverse,3));
		float inameWidth = width-itemWidth;

		if (convertView == null){
			b=true;
			newView = (VRelativeLayout) View.inflate(context,R.layout.itemstv,null);
			newView.setBounds(0,0, width, height);
			newView.applyPosition();
		} else {
			newView = (VRelativeLayout) convertView;
		}

		final VView i = (VView) newView.findViewById(R.id.index);
		final VView n = (VView) newView.findViewById(R.id.thedate);

		// Frames and typefaces are set only on first inflation, so recycled rows keep their
		// original geometry.
		if(b) {
			n.setTypeface(boldTypeface); i.setTypeface(boldTypeface);
			i.setFrame(itemWidth*0.5f, height*0.5f, itemWidth*scale, height*scale);
			n.setFrame(width-inameWidth*0.5f, height*0.5f, inameWidth*scale, height*scale);
		}

		i.setTextColor(position==selected ? 0xffe4b639 : 0xffffffff);
		n.setTextColor(0xffffffff);

		String val = null;
		String detail = null;

		val = "" + (position+1);
		i.setTextOpt(true,val);
		// Each row pairs a timestamp with the next one, so n timestamps fill n-1 rows; the last
		// row is blanked, including the index just written.
		if(position<data.size()-1){
			detail =
					dateFormat.format(data.get(position)) + " " +
							codePointToString(0x2014) + " " +
							dateFormat.format(data.get(position+1));
			n.setTextOpt(true,detail);
		} else {
			i.setTextRaw("");
			n.setTextRaw("");
		}

		return newView;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

}
