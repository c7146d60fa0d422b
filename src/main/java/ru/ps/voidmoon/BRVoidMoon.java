/*
 * Handles a void-moon alarm broadcast: it takes wake lock 5 from WakeLockManager, points the same
 * intent at SVoidMoon so its extras travel along, and starts that service as wakeful.
 */
package ru.ps.voidmoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRVoidMoon extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLockManager.acquire(context, 5);
		final ComponentName comp = new ComponentName(context.getPackageName(), SVoidMoon.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
