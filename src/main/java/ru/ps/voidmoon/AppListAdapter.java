/*
 * Renders each row of a list of integer items by position, reading from parallel arrays of package
 * names, titles and icon resources. getView and getDropDownView both delegate to buildView, which
 * chooses the layout and text by mode and marks rows whose package is reported as installed from
 * the store.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<Integer> {

	private String installedLabel;
	private final PackageManager pm;
	private String []packageNames;
	private String[]titles;
	private int [] icons;
	private Context context;
	
	
	/**
	 * Each array is indexed by row position, so each must be at least as long as apps.
	 */
	public AppListAdapter(final Context act,
			final List<Integer> apps,
			final String [] packageNames,
			final String[]titles,
			final int [] icons) {
		
		// drop menu layout simple_list_item_1
		super(act, android.R.layout.simple_list_item_1, apps);
		
		// get installed label
		this.installedLabel= VoidMoonApplication.getLocalized(act, "installed");
				
		this.context=act;
		this.packageNames=packageNames;
		this.titles=titles;
		this.icons=icons;
		this.pm= act.getPackageManager();
		
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return this.buildView(1,position, convertView);
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		return this.buildView(0,position, convertView);
	}

	/**
	 * For type 0 (drop-down), it inflates itemsdescription and shows the title; for any other
	 * type, it inflates itemsdescriptiontxt and shows the package name.
	 */
	private View buildView(final int type,final int position, final View convertView) {
		final LinearLayout view;
		if (convertView == null) {
			view = (LinearLayout) View.inflate(this.context, type==0?R.layout.itemsdescription:R.layout.itemsdescriptiontxt, null);
		}
		else {
			view = (LinearLayout)convertView;
		}

		final TextView textView = (TextView) view.findViewById(R.id.text);
		final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		
		
		textView.setTextColor(Color.WHITE);

		imageView.setImageResource(icons[position]);
		
		String text=""+(type==0?titles[position]:packageNames[position]);
		

		// if the package is installed, mark it
		if(VoidMoonApplication.isInstalledFromStore(pm,
				packageNames[position])) 
		{			text+="\n("+installedLabel+")";
			
			// A colour value of 0 is fully transparent, so only drop-down rows get the green or
			// black fill.
			view.setBackgroundColor(type==0?0xFF9AEF9A:0);

			}
		else
			view.setBackgroundColor(type==0?Color.BLACK:0);
		
		textView.setText(text);

			

			
		return view;
	}

}
