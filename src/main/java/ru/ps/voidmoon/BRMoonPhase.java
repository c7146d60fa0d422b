/*
 * Handles a moon-phase alarm broadcast: it takes wake lock 0 from WakeLockManager, points the same
 * intent at SMoonPhase so its extras travel along, and starts that service as wakeful.
 */
package ru.ps.voidmoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRMoonPhase extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLockManager.acquire(context, 0);
		final ComponentName comp = new ComponentName(context.getPackageName(), SMoonPhase.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
