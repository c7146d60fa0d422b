/*
 * Holds the Context passed to its constructor and declares, without implementing, the operations a
 * subclass must provide: signing in and out, reporting per-file reads, errors and counts, status
 * and mode queries, save and cancel actions, and building an ItemSelection from a long list of
 * numeric fields and a PackageManager.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class AppHost
{

    /**
     * Public and not final, so any caller may read or replace it after construction.
     */
    public Context context;

    public AppHost(Context self)
    {
        this.context = self;
    }

    public abstract ItemSelection getEntry(AAboutDescr info, int type, int synced, int enabled, int id, int color, int categoryId, int useFlag, int activeFlag, int side, int topic, int flags, int alignment,
                                          int version, float order, boolean background, int mode, PackageManager pm);

    public abstract void signOut();
    public abstract void onFileCount(int count);
    public abstract void onFileError(int index, String fileName, String id);
    /**
     * Pairs a remote and a local string, each with its own long time value.
     */
    public abstract void onFileRead(int index, String fileName, String id, String remote, long remoteTime, String local, long localTime);
    public abstract void setEditedText(String text);
    public abstract void onInfo(DictionaryInfo item);
    public abstract void signIn(boolean enabled);
    public abstract void onResult(boolean enabled, Intent intent);
    public abstract void showStatus(String... args);
    public abstract boolean save(String key, String text);
    /**
     * Protected, so apart from subclasses only classes in this package can call it.
     */
    protected abstract boolean isConnected();
    public abstract void setMode(int index);
    public abstract void reset(boolean all);
    public abstract GoogleApiClient getClient();
    public abstract void onSyncFailed(int mode);
    public abstract void onSynced();
    public abstract void setStage(int itemCount);
    public abstract void onFinish();
    public abstract void onCancel();
    public abstract boolean isReady();
    public abstract String[] getNames();
    public abstract int getSelected();
    public abstract int getMode();
    public abstract int getAction();
    public abstract void onSave();
    public abstract void requestSync();
    public abstract void interrupt();
    public abstract void onHide();

    public abstract void syncAll();
}
