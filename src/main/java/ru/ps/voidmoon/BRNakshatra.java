/*
 * Handles a nakshatra alarm broadcast: it takes wake lock 2 from WakeLockManager, points the same
 * intent at SNakshatra so its extras travel along, and starts that service as wakeful.
 */
package ru.ps.voidmoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRNakshatra extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLockManager.acquire(context, 2);
		final ComponentName comp = new ComponentName(context.getPackageName(), SNakshatra.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
