package ru.ps.voidmoon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Abstract base holding a Context. Passing an Activity keeps that Activity reachable for as long
 * as this object lives.
 */
public abstract class AppHost
{

    public Context context;

    public AppHost(Context self)
    {
        this.context = self;
    }

    /**
     * Many same-typed int parameters come in order. Swapping two compiles silently.
     */
    public abstract ItemSelection getEntry(AAboutDescr info, int type, int synced, int enabled, int id, int color, int categoryId, int useFlag, int activeFlag, int side, int topic, int flags, int alignment,
                                          int version, float order, boolean background, int mode, PackageManager pm);

    public abstract void onStart();
    public abstract void onCode(int code);
    public abstract void onDetails(int index, String title, String path);
    public abstract void onRecord(int page, String label, String subtitle, String value, long updated, String type, long size);
    public abstract void onMessage(String message);
    public abstract void onInfo(DictionaryInfo item);
    public abstract void onToggle(boolean enabled);
    public abstract void onResult(boolean enabled, Intent intent);
    /**
     * Varargs: a call with no arguments passes an empty array.
     */
    public abstract void onNames(String... args);
    public abstract boolean onDone(String key, String value);
    /**
     * Protected, so only subclasses and classes in ru.ps.voidmoon can call it.
     */
    protected abstract boolean hasAccess();
    public abstract void setMode(int index);
    public abstract void onEnable(boolean enabled);
    public abstract GoogleApiClient getClient();
    public abstract void onRemove(int resultId);
    public abstract void onRefresh();
    public abstract void setStage(int itemCount);
    public abstract void onFinish();
    public abstract void onCancel();
    public abstract boolean isReady();
    public abstract String[] getNames();
    public abstract int getCount();
    public abstract int getMode();
    public abstract int getAction();
    public abstract void onSave();
    public abstract void onLoad();
    public abstract void onSyncStarted();
    public abstract void onHide();

    public abstract void onStop();
}
