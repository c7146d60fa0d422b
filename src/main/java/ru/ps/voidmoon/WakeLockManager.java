/*
 * Keeps one static wake lock per slot, numbered 0 to 6, shared across the process. acquire
 * releases any lock held in the slot, then creates and acquires a new full wake lock that also
 * turns the screen on. release lets go of the slot's lock but keeps the object in the slot.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
	private static PowerManager.WakeLock[] locks = new PowerManager.WakeLock[7];
	
	public static void acquire(final Context c, final int type) {
		// A type outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		PowerManager.WakeLock oldLock = locks[type];
		if(oldLock != null && oldLock.isHeld()) oldLock.release();
		
		PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock newLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
        		PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, 
        		"ru.ps.vm" + Integer.toString(type));
        if(newLock != null && !newLock.isHeld())
        	newLock.acquire();
        locks[type] = newLock;
	}

	public static void release(final int type) {
		PowerManager.WakeLock l = locks[type];
		if(l != null && l.isHeld())
			l.release();
	}
}
