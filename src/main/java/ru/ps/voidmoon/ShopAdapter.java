/*
 * Lists shop entries, where row 0 is an information line and each later row shows the icon, name
 * and sale details for array index position minus one. Rows whose package passes the store install
 * check get a green background and an installed label. Other rows show sale text from a cache
 * keyed by entry key, but only once updateEntries has supplied data. Text is built as HTML or as
 * plain text, depending on the sale item.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopAdapter extends ArrayAdapter<Integer>{
	
	private Context context;
	private String[] names;
	private int[] icons;
	private String[] keys;
	
	private final PackageManager pm;
	
	/**
	 * Starts with an empty SaleItem for each key; updateEntries clears and rebuilds the whole map.
	 */
	private HashMap<String, NewsLoader.SaleItem> cache = new HashMap<String, NewsLoader.SaleItem>();

	private boolean loaded = false;
	
	private String installedText;
	private String moreInfoText;
	
	public ShopAdapter(final Context c, 
			final List<Integer> list, 
			final String[] shopNames, 
			final int[] shopIcons,
			final String[] shopKeys
			)
	{
		super(c, android.R.layout.simple_list_item_1, list);
		loaded = false;
		installedText = VoidMoonApplication.getLocalized(c, "installed");
		moreInfoText = VoidMoonApplication.getLocalized(c, "moreshopinfo");
		context = c;
		names = shopNames;
		icons = shopIcons;
		keys = shopKeys;
		
		for(int i = 0; i < keys.length; i++)
			cache.put(keys[i], new NewsLoader.SaleItem());
		
		pm = c.getPackageManager();
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LinearLayout v = (LinearLayout)convertView;
		if(v == null)
			v = (LinearLayout)View.inflate(context, R.layout.itemsshopraw, null);
		TextView t = (TextView)v.findViewById(R.id.text);
		ImageView icon = (ImageView)v.findViewById(R.id.icon);
		
		t.setTextColor(Color.WHITE);
		
		// Positions from 1 onward read index position-1, so the list may hold at most keys.length
		// + 1 items.
		if (position == 0) {
			icon.setVisibility(View.GONE);
			t.setText(moreInfoText);
			v.setBackgroundColor(0);
		}
		else {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(icons[position-1]);
			
			String saleText = "";
			boolean useHtml = true;
			if(VoidMoonApplication.isInstalledFromStore(pm, keys[position-1])) {
				saleText = "<big><b>" + installedText + "</b></big><br/>";
				v.setBackgroundColor(0xFF9AEF9A);
			} else { 
				try {
					// Until updateEntries has run, loaded is false and no sale text is shown.
					if(loaded) {
						NewsLoader.SaleItem sale = cache.get(keys[position-1]);
						// Keys that were absent from the last update have no cache entry, so their
						// row shows only the name.
						if(sale != null) {
							useHtml = sale.useHtml;
							if(useHtml) {
								saleText = sale.newPrice + "<br/>" + sale.saleText + "<br/><br/><b>" + VoidMoonApplication.dayTimeFormat.format(sale.fromTime) + " " + 
										 VoidMoonApplication.codePointToString(0x2014) + " " + VoidMoonApplication.dayTimeZoneFormat.format(sale.tillTime) +
										 "</b><br/>";
							} else {
								saleText = sale.newPrice + "\n" + sale.saleText + "\n\n" + VoidMoonApplication.dayTimeFormat.format(sale.fromTime) + " " + 
										 VoidMoonApplication.codePointToString(0x2014) + " " + VoidMoonApplication.dayTimeZoneFormat.format(sale.tillTime) +
										 "\n";
							}
						}
					}
				} catch(Exception e) {
					// a sale entry that cannot be formatted is shown without its details
				}
				// Rows alternate, with even positions transparent and odd positions translucent
				// black.
				v.setBackgroundColor(position % 2 == 0 ? 0 : 0x77000000);
			}
				
			// When saleText is empty, the name follows a leading break, for example "<br/>Name".
			String text = saleText + (useHtml ? "<br/>" : "\n") + names[position-1];
			try {
				if(useHtml)
					t.setText(VoidMoonApplication.toSpanned(text));
				else
					t.setText(text);
			} catch (Exception e) {
				// If the HTML conversion throws, the raw markup is shown as plain text.
				t.setText(text);
			}
		}
		
		return v;
	}
	
	public void updateEntries(ArrayList<NewsLoader.SaleItem> items) {
		if(items == null)
			return;
		
		synchronized(cache) {
			cache.clear();
			// For each key, only the first item with an equal key is kept, and items whose key
			// matches no entry are dropped; each item.key must be non-null.
			for(int i = 0; i < keys.length; i++) {
				for(int j = 0; j < items.size(); j++) {
					NewsLoader.SaleItem item = items.get(j);
					if(item.key.equals(keys[i])) {
						cache.put(keys[i], item);
						break;
					}
				}
			}
		}
		// Set after the map is rebuilt; nothing here notifies the list, so rows change on their
		// next getView.
		loaded = true;
	}

}
