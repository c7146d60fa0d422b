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
    public abstract void inflateNativeAd();
    public abstract void checkAboutScreen();
    public abstract void handleIntent(Intent intent);
    public abstract void updateView(boolean toAppend, boolean success, boolean end);
    public abstract void refreshView();
    public abstract void incrementOpenCount();
    public abstract void setTab(int mode);
    public abstract void onDismiss();
    public abstract void onEntryChanged(int index, ItemSelection item);
}
