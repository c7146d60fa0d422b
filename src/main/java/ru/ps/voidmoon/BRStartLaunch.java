/*
 * Opens ALaunch when the custom launch broadcast arrives, passing on the SENDER extra when one is
 * present. A receiver has no task of its own, so NEW_TASK is always added, and CLEAR_TOP drops any
 * activities above ALaunch.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BRStartLaunch extends BroadcastReceiver {
	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("ru.ps.vm.broadcast.launch")) {
			String sender = intent.getStringExtra("SENDER");
		
		Intent intent2 = new Intent(context.getApplicationContext(), ALaunch.class);
		if (sender != null) {
			intent2.putExtra("SENDER", sender);
		}
		// CLEAR_TASK exists only from Honeycomb, which is why it is added only on newer versions
		// and why InlinedApi is suppressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		}else{
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		context.startActivity(intent2);
		}
	}
}
