/*
 * Handles a lunar-day alarm broadcast: it takes wake lock 1 from WakeLockManager, points the same
 * intent at SLunarDay so its extras travel along, and starts that service as wakeful.
 */
package ru.ps.voidmoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRLunarDay extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WakeLockManager.acquire(context, 1);
		final ComponentName comp = new ComponentName(context.getPackageName(), SLunarDay.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
