/*
 * Handles a sun-day alarm broadcast: it takes wake lock 6 from WakeLockManager, points the same
 * intent at SSunDay so its extras travel along, and starts that service as wakeful.
 */
package ru.ps.voidmoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRSunDay extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLockManager.acquire(context, 6);
		final ComponentName comp = new ComponentName(context.getPackageName(), SSunDay.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
