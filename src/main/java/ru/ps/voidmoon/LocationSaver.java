/*
 * Stores the most recent location in the application's shared preferences and reads it back as a
 * Location. As a LocationListener, it hands each update to the given receiver first and then saves
 * it. Provider enable, disable and status events are ignored. Coordinates are stored as longs
 * scaled by 1e7 and are restored by dividing by 1e7.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationSaver implements LocationListener {
	
	Context context;
	LocationReceiver callback;
	
	public LocationSaver(final Context context, final LocationReceiver callback) {
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		callback.onLocationChanged(location);
		saveLocation(context, location);
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
	
	public static synchronized void saveLocation(final Context c, final Location l) {
		SharedPreferences.Editor edit = VoidMoonApplication.getPrefs(c).edit();
		// Scaling by 1e7 keeps seven decimal places, and the cast truncates toward zero, so
		// 55.7512345678 is stored as 557512345 and reads back as 55.7512345.
		edit.putLong("longitude_", (long)(l.getLongitude()*1e7));
    	edit.putLong("latitude_", (long)(l.getLatitude()*1e7));
    	edit.putBoolean("isgps", LocationManager.GPS_PROVIDER.equals(l.getProvider()));
    	// Marks that a saved position exists, which loadLocation checks before choosing which keys
    	// to read.
    	edit.putBoolean("haspositionini", true);
    	edit.commit();
	}
	
	/**
	 * If no position was ever saved, it reads the latitude_man and longitude_man keys instead,
	 * each defaulting to 0. With current true the time is now; otherwise it is the stored date_
	 * value, or now if that key is absent.
	 */
	public static Location loadLocation(final Context c, final boolean current) {
		SharedPreferences locations = VoidMoonApplication.getPrefs(c);
		boolean has = locations.getBoolean("haspositionini", false);
		Location l = new Location("InnerValues");
		if(has) {
			l.setLatitude((double)locations.getLong("latitude_", 0)/(double)1e7);
	    	l.setLongitude((double)locations.getLong("longitude_", 0)/(double)1e7);
		} else {
			l.setLatitude((double)locations.getLong("latitude_man", 0)/(double)1e7);
	    	l.setLongitude((double)locations.getLong("longitude_man", 0)/(double)1e7);
		}
		l.setTime(current ? System.currentTimeMillis() : locations.getLong("date_", System.currentTimeMillis()));
		return l;
	}

}
