/*
 * Handles a planet-hours alarm broadcast: it takes wake lock 3 from WakeLockManager, points the
 * same intent at SPlanetHours so its extras travel along, and starts that service as wakeful.
 */
package ru.ps.voidmoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRPlanetHours extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLockManager.acquire(context, 3);
		final ComponentName comp = new ComponentName(context.getPackageName(), SPlanetHours.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
