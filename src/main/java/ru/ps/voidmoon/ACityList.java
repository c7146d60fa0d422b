/*
 * Shows a searchable list of cities and returns the one the user taps to the caller. The city data
 * comes from broadcasts, not local storage: a search is sent as a "ru.ps.showmelocation"
 * broadcast, and replies on "ru.ps.showplace" arrive at resultReceiver, which is registered only
 * while the activity is resumed. handleResultIntent uses each reply to show install progress, an
 * error, or a new result set. The shared cities list backs CityAdapter, so it is refilled in place
 * and then the adapter is notified. onSizeChanged sets the layout and sends the first search.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.ps.data.model.CityItem;

public class ACityList extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private VView backButton;
	private VView siteButton;
	private VView installButton;
	private VView searchButton;

	private ListView listView;
	private CityAdapter cityAdapter;

	private EditText searchEdit;

	private ProgressBar progressBar;
	private VView statusText;

	private VRelativeLayout buttonsLayout;
	private VRelativeLayout headerLayout;
	private VRelativeLayout searchWrapper;

	private String firstInstallMsg;
	private String separator;
	private String statusMessage = "";
	private String citiesMessage;
	
	private String errorText = "";
	private boolean hasError = false;
	private boolean isInstalling = false;

	/**
	 * Starts at 1 so the near-finished test (installCurrent >= installMax - 10) compares 0 with -9
	 * until a progress reply arrives.
	 */
	private long installMax = 1;
	private long installCurrent = 0;

	private ArrayList<CityItem> cities = new ArrayList<CityItem>();
	
	private boolean locationsInstalled=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acities);
		super.onCreate(savedInstanceState);

		firstInstallMsg = VoidMoonApplication.getLocalized(ACityList.this,
				"firstInstallmsg");
		separator = "/";
		citiesMessage = VoidMoonApplication.getLocalized(ACityList.this, "citiesmsg");

		statusText = (VView) findViewById(R.id.tw);
		statusText.setTextColor(Color.WHITE);

		listView = (ListView) findViewById(R.id.outList);

		searchEdit = (EditText) findViewById(R.id.searchstr);
		searchEdit.setTextColor(Color.WHITE);

		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
		buttonsLayout = (VRelativeLayout) findViewById(R.id.llbuttons);
		searchWrapper = (VRelativeLayout) findViewById(R.id.searchstrwr);

		backButton = (VView) findViewById(R.id.btnbck);
		siteButton = (VView) findViewById(R.id.btnsite);
		installButton = (VView) findViewById(R.id.btnins);
		searchButton = (VView) findViewById(R.id.btnsrc);

		backButton.setTypeface(getFont());
		backButton.setTextColor(Color.WHITE);

		siteButton.setTypeface(getFont());
		siteButton.setTextColor(Color.WHITE);

		searchButton.setTypeface(getFont());
		searchButton.setTextColor(Color.WHITE);
		
		installButton.setTextColor(Color.WHITE);

		backButton.setOnClickListener(this);
		installButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		siteButton.setOnClickListener(this);

		progressBar=(ProgressBar)findViewById(R.id.pbCont);
		
		cityAdapter = new CityAdapter(this,
				android.R.layout.simple_list_item_1, cities);

		listView.setAdapter(cityAdapter);
		listView.setOnItemClickListener(this);
		listView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);							   
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnsite:
			openScreen();
		    break;
		case R.id.btnbck:
			setResult(RESULT_CANCELED);
			finish();
		    break;
		case R.id.btnins:
			VoidMoonApplication.openStoreListing(this, VoidMoonApplication.packageName);
		    break;
		case R.id.btnsrc:
			// The list stays hidden and the spinner shown until a data or error reply arrives;
			// install-progress replies leave them as they are.
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			sendSearchBroadcast("ru.ps.showmelocation", searchEdit.getText().toString().trim());
		    break;
		}
	}
	
	@SuppressLint("InlinedApi")
	private void sendSearchBroadcast(String actionName,String stringToSearch){	
		Intent intent=new Intent(actionName);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Lets receivers in stopped or never-launched packages get the broadcast; the flag
			// exists only from API 12.
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		intent.putExtra("string2search", stringToSearch);
		sendBroadcast(intent);
	}

	@Override
	protected void onResume(){
		super.onResume();
		IntentFilter filter=new IntentFilter("ru.ps.showplace");
		// Registered only between onResume and onPause, so replies sent while the activity is
		// paused are never seen.
		registerReceiver(resultReceiver, filter);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(resultReceiver);
	}
	
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception from a reply is swallowed, so a malformed intent leaves the screen
			// unchanged rather than crashing.
			try {
				handleResultIntent(intent);
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * The three branches are exclusive and checked in order: installing, then error, then data. A
	 * reply flagged as both installing and error is treated as progress only.
	 */
	protected void handleResultIntent(Intent intent) {
		hasError = intent.hasExtra("error") ? intent
				.getBooleanExtra("error", false) : false;
		isInstalling = intent.hasExtra("installing") ? intent
				.getBooleanExtra("installing", false) : false;

		if (isInstalling) {
			installCurrent = intent.hasExtra("installingcur") ? intent
					.getLongExtra("installingcur", 0) : 0;
			installMax = intent.hasExtra("installingmax") ? intent
					.getLongExtra("installingmax", 1) : 1;
			statusMessage = intent.hasExtra("installingstring") ? intent
					.getStringExtra("installingstring") : ": ";

			// Example: prefix ": ", current 5, max 100 gives ": " + firstInstallMsg + ": 5 / 100 "
			// + citiesMessage.
			statusMessage += firstInstallMsg + ": " + installCurrent + " "
					+ separator + " " + installMax + " " + citiesMessage;
			
			// Hides the status once current is within 10 of max and the installing string is
			// empty. For example, with max 100 any current of 90 or more counts. If installingmax
			// is present but installingstring is not, getStringExtra gives null, the equals test
			// fails, and the status stays visible.
			if((installCurrent>=(installMax-10))&&("".equals(intent.hasExtra("installingmax") ? intent.getStringExtra("installingstring") : ""))){
				statusText.setVisibility(View.GONE);
			}else{
				statusText.setVisibility(View.VISIBLE);
			}
			
			statusText.setText(statusMessage);

		} else if (hasError) {
			errorText = intent.hasExtra("errorstring") ? intent
					.getStringExtra("errorstring") : "";
			// getStringExtra can still return null when the key holds a null or non-string value.
			if(errorText==null)errorText="";

			// installCurrent and installMax here still hold the values from the last progress
			// reply, not from this error reply.
			if((installCurrent>=(installMax-10))&&("".equals(intent.hasExtra("installingmax") ? intent.getStringExtra("installingstring") : ""))){
				statusText.setVisibility(View.GONE);
			}else{
				statusText.setVisibility(View.VISIBLE);
			}
			
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			statusText.setText(errorText);
		} else {
			if (intent.hasExtra("fulldata")) {
				ArrayList<CityItem> l = intent
						.getParcelableArrayListExtra("fulldata");
				// Cleared and refilled in place because CityAdapter holds this same list object;
				// assigning a new list would leave the adapter showing stale rows.
				cities.clear();

				for (CityItem cit : l) {
					cities.add(cit);
				}
			} else {
				// A data reply without "fulldata" empties the list.
				cities.clear();
			}

			statusText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Without this notify the ListView keeps drawing the old rows even though the list has
			// changed.
			cityAdapter.notifyDataSetChanged();
		}
	}
     
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
		CityItem city=cityAdapter.getItem(pos);
		
		Intent intent = new Intent();
		// The caller receives the chosen CityItem under the same "fulldata" key the search replies
		// use.
		intent.putExtra("fulldata", city);

		setResult(RESULT_OK,intent);
		this.finish();
	}

	@Override
	protected void onSizeChanged(int w, int h) {
		float width = w;
		float height = h;

		float rightBar = width / 2f;
		// Every size on screen is a multiple of unit. The rows are stacked: back and site centred
		// at 0.5 unit, install at 1.5, the search field from 2 to 3, the search button at 3.5 and
		// the status at 4.5.
		float unit = (float) (height * Math.pow(VoidMoonApplication.goldenRatioInverse, 5));

		VView.TextSegment[] segments = new VView.TextSegment[3];
		segments[0] = new VView.TextSegment(localize("Close", 180),
				width * 0.5f, unit, true, getFont());
		segments[1] = new VView.TextSegment(localize("SiteHelp", 179),
				width * 0.5f, unit, true, getFont());
		segments[2] = new VView.TextSegment(localize("Search", 276), width,
				unit, true, getFont());

		// A single font size is computed from all three labels and applied to each button, so the
		// labels match in size.
		float fontSize = new VView(this).fitTextSegments(useBatch, scaleFactor, segments);

		buttonsLayout.setBounds(0, 0, width, 4 * unit);
		buttonsLayout.applyPosition();

		headerLayout.setBounds(0, 0, width, 2 * unit);
		headerLayout.applyPosition();

		VView.TextSegment tsg=null;
		
		tsg=segments[0];
		backButton.setState(width * 0.25f, unit * 0.5f, tsg.w, tsg.h, scaleFactor);
		backButton.setTextWithSize(useBatch, fontSize, true, tsg.t);

		tsg=segments[1];
		siteButton.setState(width * 0.75f, unit * 0.5f, tsg.w, tsg.h, scaleFactor);
		siteButton.setTextWithSize(useBatch, fontSize, true, tsg.t);

		tsg=segments[2];
		searchButton.setState(width * 0.5f, unit * 3.5f, tsg.w, tsg.h, scaleFactor);
		searchButton.setTextWithSize(useBatch, fontSize, true, tsg.t);
		
		installButton.setState(width * 0.5f, unit * 1.5f, width, unit, scaleFactor);

		searchWrapper.setBounds(0, unit * 2.0f, width, unit);
		searchWrapper.applyPosition();

		statusText
				.setState(width * 0.5f, unit * 4.5f, rightBar, unit, scaleFactor);

		installButton.setTextOpt(true, VoidMoonApplication.getLocalized(this,
				"DownloadLocations"));
		
		// The download button is shown only while the package named by
		// VoidMoonApplication.packageName is not installed.
		locationsInstalled=VoidMoonApplication.isPackageInstalled(this, VoidMoonApplication.packageName);
		
		if(locationsInstalled){
			installButton.setVisibility(View.GONE);
		}else{
			installButton.setVisibility(View.VISIBLE);
		}
		
		statusText.setVisibility(View.GONE);
		// Sends a fixed query so the list is filled without user input. Each size change sends it
		// again and reloads the list.
		sendSearchBroadcast("ru.ps.showmelocation", "qwertyuiop");
	}

	@Override
	protected void startAlphaAnim() {
	}

	@Override
	protected void stopAlphaAnim() {
	}

	/**
	 * Holds the same ArrayList as the activity, so get(position) here always reflects the latest
	 * refill.
	 */
	public class CityAdapter extends ArrayAdapter<CityItem> {

		private Context c;
		private ArrayList<CityItem> cities;

		public CityAdapter(Context context, int textViewResourceId,
				ArrayList<CityItem> objects) {
			super(context, textViewResourceId, objects);

			c = context;
			cities = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			float width = parent.getWidth();
			// Row height is 1800 * scaleFactor / 13; with scaleFactor 1 that is about 138.5.
			float height = 600f / (13f / scaleFactor) * 3f;

			float col1 = width * 0.5f;
			float col2 = width - col1;

			// Geometry is set only when a row is first inflated, so recycled rows keep the width
			// they were built with.
			if (view == null) {

				VRelativeLayout vl = (VRelativeLayout) View.inflate(c,
						R.layout.ilist1, null);

				vl.setBounds(0, 0, width, height);
				vl.applyPosition();
				view = vl;
				
				VView txView=(VView)vl.findViewById(R.id.item);
				VView nView=(VView)vl.findViewById(R.id.txt);

				// Alternating row shades come from position parity.
				if (position % 2 == 0) {
					vl.setBackgroundColor(0x99333333);
				} else {
					vl.setBackgroundColor(0x99555555);
				}

				txView.setState(col1*0.5f,height*0.5f,col1, height, scaleFactor);
				txView.reposition();
				
				// Centred at width - col2/2, i.e. three quarters across, filling the right half.
				nView.setState(width-col2*0.5f,height*0.5f,col2, height, scaleFactor);
				nView.reposition();
			}else{
				// Set again on recycled rows, because a recycled view may come from a row of the
				// other parity.
				if (position % 2 == 0) {
					view.setBackgroundColor(0x99333333);
				} else {
					view.setBackgroundColor(0x99555555);
				}
			}
			VView txName = (VView) view.findViewById(R.id.item);
			VView txLL = (VView) view.findViewById(R.id.txt);

			txName.setTextColor(Color.WHITE);
			txLL.setTextColor(Color.WHITE);

			CityItem ci = cities.get(position);

			// Both text views are null-checked because a layout without those ids would make
			// findViewById return null.
			if (ci != null) {
				if (txName != null) {
					txName.setTextOpt(true,String.format("%s\n%s", ci.getName(), ci.getDetails()));
				}
				
				if (txLL != null) {
					txLL.setTextOpt(true, VoidMoonApplication.formatCoordinate(ci.getLatitude(),1)
								+ "\n" + VoidMoonApplication.formatCoordinate(ci.getLongitude(),0));
				}
			}
			return (view);
		}
	}
}
