/*
 * Handles a tattva alarm broadcast: it takes wake lock 4 from WakeLockManager, points the same
 * intent at STattva so its extras travel along, and starts that service as wakeful.
 */
package ru.ps.voidmoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRTattva extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLockManager.acquire(context, 4);
		final ComponentName comp = new ComponentName(context.getPackageName(), STattva.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
