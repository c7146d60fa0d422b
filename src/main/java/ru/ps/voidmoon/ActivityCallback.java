/*
 * Defines the callbacks that a sign-in and sync service calls on a screen. A subclass implements
 * each state change, message, mode switch and view refresh, and uses the owning activity kept in
 * the final field.
 */
package ru.ps.voidmoon;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen side of the sign-in and sync service: SGoogle reports its states through it.
 */
public abstract class ActivityCallback {

    public final Activity activity;

    public ActivityCallback(Activity activity) {
        this.activity = activity;
    }

    public abstract void showMessage(String message);
    public abstract void onSignedIn();
    public abstract void onSignedOut();
    public abstract void onServiceDestroyed();
    public abstract void onDisconnected();
    public abstract void handleIntent(Intent intent);
    public abstract void updateView(boolean toAppend, boolean success, boolean end);
    public abstract void refreshView();
    public abstract void resetMode();
    public abstract void switchMode(int mode);
    public abstract void onConnected();
    public abstract void onEntryChanged(int index, ItemSelection item);
}
