package ru.ps.voidmoon;

import android.app.Activity;

/**
 * The screen side of the sign-in and sync service: SGoogle reports its states through it.
 */
public abstract class ActivityCallback {

    public final Activity activity;

    public ActivityCallback(Activity activity) {
        this.activity = activity;
    }
}
