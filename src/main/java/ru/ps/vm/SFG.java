/*
 * Keeps a foreground service alive for one of two jobs run by DbUpdater, chosen by the start
 * intent's extras: with neither a language nor a file extra it runs checkInfo for the list,
 * otherwise it downloads the given entry. Each job gets an anonymous Callback that forwards every
 * event to the matching AppState callback when one is set, updates the progress notification, and
 * calls stopSelf on the finishing and failing events. onCreate sets
 * VoidMoonApplication.downloadServiceRunning and builds notificationBuilder before any job starts,
 * so the callbacks can always use it. A finished download is saved to shared preferences and to
 * VoidMoonApplication's static fields before the language is reinitialised.
 */
package ru.ps.vm;

import ru.ps.voidmoon.*;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class SFG extends Service {
    /**
     * Android constructs services on the main thread, so this Handler is tied to the main looper,
     * and showToast posts through it whichever thread calls it.
     */
    private Handler handler = new Handler();
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Reread on every start command and handed to the next download; a null intent resets it to
     * false.
     */
    private boolean errorMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        VoidMoonApplication.downloadServiceRunning = true;
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String lang = null;
        String url = null;
        long time = 0;
        // Each extra is read only for a non-null intent, so a null intent leaves lang and url null
        // and falls through to the list check.
        if (intent != null) {
            lang = intent.getStringExtra("FORSFGLANGNAME");
        }
        if (intent != null) {
            url = intent.getStringExtra("FORSFGFILENAME");
        }
        // A missing time extra gives 0, but a null intent gives the current time; in that case
        // lang and url are both null, so the value never reaches startDownload.
        if (intent != null) {
            time = intent.getLongExtra("FORSFGTIMENAME", 0);
        } else {
            time = System.currentTimeMillis();
        }
        if (intent != null) {
            errorMode = intent.getBooleanExtra("FORSERRORXZ", false);
        } else {
            errorMode = false;
        }
        // Only the case where both are null selects the list check; if just one is null,
        // startDownload still runs with the other value null.
        if (null == lang && null == url) {
            registerCallbacks();
        } else {
            startDownload(lang, url, time);
        }
        // The default Service result is START_STICKY, so after the process is killed the system
        // may restart the service with a null intent, which the branches above turn into a list
        // check.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each request gets its own callback, and onDownload is the only branch that persists the
     * result. onWarning and onOutOfMemory only report, so after them the service stays up until
     * onDownload or onError calls stopSelf.
     */
    private void startDownload(String lang, String url, long time) {
        Callback callback = new Callback() {
            @Override
            public void onStart() {
                Log.d("SFG", "onStart()");
                if (AppState.getInstance().downloadCallback != null) {
                    AppState.getInstance().downloadCallback.onStart();
                }
                // Resets the bar to a determinate 0 of 100; posting again under the same id 468455
                // replaces the existing foreground notification instead of adding one.
                notificationBuilder.setProgress(100, 0, false);
                startForeground(468455, notificationBuilder.build());
            }

            @Override
            public void onDownload(String name, String url, long time) {
                Log.d("SFG", "onResult()");
                saveLanguageResult(name, url, time);
                VoidMoonApplication.initLanguage(SFG.this, false);
                if (AppState.getInstance().downloadCallback != null) {
                    AppState.getInstance().downloadCallback.onDownload(name, url, time);
                }
                stopSelf();
            }

            @Override
            public void onProgress(String name, long progress, int max) {
                if (AppState.getInstance().downloadCallback != null) {
                    AppState.getInstance().downloadCallback.onProgress(name, progress, max);
                }
                // The division is done in double so it does not truncate to 0: progress 512 with
                // max 2048 gives 0.25 * 100 = 25, shown as "... 25%". With max 0 the result is
                // Infinity, or NaN when progress is also 0, which the int cast turns into
                // Integer.MAX_VALUE or 0.
                int pro = (int) (((double) progress / (double) max) * 100d);
                // If the map has no entry for name, get returns null and the concatenation below
                // yields text beginning with "null".
                String nameFile = VoidMoonApplication.languageMap.get(name);
                nameFile += "... " + String.valueOf(pro + "%");
                notificationBuilder.setContentText(nameFile);
                notificationBuilder.setProgress(max, (int)progress, false);
                startForeground(468455, notificationBuilder.build());
            }

            @Override
            public boolean onList(DbUpdater.InfoSnapshot snapshot) {
                if (AppState.getInstance().downloadCallback != null) {
                    AppState.getInstance().downloadCallback.onList(snapshot);
                }
                // The value returned by downloadCallback is dropped; DbUpdater always receives
                // false from this branch.
                return false;
            }

            @Override
            public void onError(String result) {
                Log.d("SFG", "onError()");
                showToast(result);
                if (AppState.getInstance().downloadCallback != null) {
                    AppState.getInstance().downloadCallback.onError(result);
                }
                stopSelf();
            }

            @Override
            public void onWarning(String e) {
                showToast(e);
                Log.d("SFG", "onWarning()");
                if (AppState.getInstance().downloadCallback != null) {
                    AppState.getInstance().downloadCallback.onWarning(e);
                }
            }

            @Override
            public void onOutOfMemory(String e) {
                showToast(e);
                Log.d("SFG", "onWarning()");
                if (AppState.getInstance().downloadCallback != null) {
                    AppState.getInstance().downloadCallback.onOutOfMemory(e);
                }
            }
        };
        // errorMode is the value from the most recent start command.
        DbUpdater.getInstance().download(callback, lang, url, time, errorMode);
    }

    @Override
    public void onDestroy() {
        // stopForeground(true) also removes the notification. downloadServiceRunning is cleared only here.
        super.onDestroy();
        stopForeground(true);
        VoidMoonApplication.downloadServiceRunning = false;
    }

    private void startForegroundNotification() {
        PendingIntent contentIntent;
        String cId;
        Intent launchIntent;
        launchIntent = getLaunchIntent(this);
        contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
        // From API 26 a notification needs a channel, created here from the class name and simple
        // name; below that the compat builder ignores the empty id.
        cId = (Build.VERSION.SDK_INT >= 26) ? NotificationHelper.createChannel(this,
                SFG.this.getClass().getName(),
                SFG.this.getClass().getSimpleName())
                : "";
        notificationBuilder = new NotificationCompat.Builder(this, cId);
        notificationBuilder.setContentTitle((CharSequence) getResources().getString(R.string.app_alias))
                .setContentText(getResources().getString(R.string.app_alias))
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(VoidMoonApplication.getAppIconResId());
        } else {
            // Both colors[0] and colors[1] are read, so getNotificationIconAndColor must return at least two
            // entries.
            int[] colors = VoidMoonApplication.getNotificationIconAndColor();
            notificationBuilder.setSmallIcon(colors[0]);
            notificationBuilder.setColor(colors[1]);
        }
        notification = notificationBuilder.build();
        // These flags are set only on this first notification. Later updates built with
        // notificationBuilder.build() do not carry them.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // All later startForeground calls in this class reuse id 468455, so they update this one
        // notification.
        startForeground(468455, notification);
    }

    /**
     * Returns the base intent of the app's existing task so the notification
     * brings it back; falls back to starting ALaunch.
     */
    @SuppressLint("NewApi")
    public Intent getLaunchIntent(Context context) {
        Intent launchIntent;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Intent intent = new Intent();
        boolean found = false;
        // From Lollipop only the app's own tasks are listed, so the first one is used and the loop
        // stops after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                Intent baseIntent = task.getTaskInfo().baseIntent;
                intent = baseIntent;
                // setFlags replaces the base intent's existing flags rather than adding NEW_TASK
                // to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                found = true;
                break;
            }
        } else {
            // Below Lollipop up to 1024 recent tasks are scanned by package. The loop does not
            // break, so when several tasks match, the last one in the list is used.
            List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(1024,
                    0);
            int length = list.size();
            String myPackage = context.getPackageName();
            if (!list.isEmpty()) {
                for (int i = 0; i < length; i++) {
                    ActivityManager.RecentTaskInfo info = list.get(i);
                    if (info.baseIntent.getComponent().getPackageName()
                            .equals(myPackage)) {
                        Intent baseIntent = info.baseIntent;
                        intent = baseIntent;
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        found = true;
                    }
                }
            }
        }
        if (found) {
            launchIntent = intent;
        } else {
            // With no existing task, the notification starts ALaunch instead.
            launchIntent = new Intent(this, ALaunch.class);
        }
        return launchIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    private void registerCallbacks() {
        Callback callback = new Callback() {
            @Override
            public void onStart() {
                Log.d("SFG", "onStart()");
                if (AppState.getInstance().listCallback != null) {
                    AppState.getInstance().listCallback.onStart();
                }
                // The list check gives no count, so the bar is indeterminate; the 100 and 50 are
                // not shown in that mode.
                notificationBuilder.setProgress(100, 50, true);
                startForeground(468455, notificationBuilder.build());
            }

            @Override
            public void onDownload(String name, String url, long time) {
                Log.d("SFG", "onResult()");
                if (AppState.getInstance().listCallback != null) {
                    AppState.getInstance().listCallback.onDownload(name, url, time);
                }
                // A max and progress of 0 remove the bar while the notification stays posted until
                // stopSelf ends the service.
                notificationBuilder.setProgress(0, 0, false);
                startForeground(468455, notificationBuilder.build());
                stopSelf();
            }

            @Override
            public void onProgress(String name, long progress, int max) {
                // Progress during the list check is only forwarded; the notification is not
                // redrawn.
                if (AppState.getInstance().listCallback != null) {
                    AppState.getInstance().listCallback.onProgress(name, progress, max);
                }
            }

            // The service stays alive only if listCallback returns true. The value returned to
            // DbUpdater is always false.
            @Override
            public boolean onList(DbUpdater.InfoSnapshot snapshot) {
                boolean res = false;
                if (AppState.getInstance().listCallback != null) {
                    res = AppState.getInstance().listCallback.onList(snapshot);
                }
                notificationBuilder.setProgress(0, 0, false);
                startForeground(468455, notificationBuilder.build());
                if (!res) {
                    stopSelf();
                }
                return false;
            }

            // Every error ends the list job, after the toast and the forwarded call.
            @Override
            public void onError(String result) {
                Log.d("SFG", "onError()");
                showToast(result);
                if (AppState.getInstance().listCallback != null) {
                    AppState.getInstance().listCallback.onError(result);
                }
                notificationBuilder.setProgress(0, 0, false);
                startForeground(468455, notificationBuilder.build());
                stopSelf();
            }

            // Warnings and out-of-memory reports do not call stopSelf, so the job continues until
            // onDownload, onList or onError.
            @Override
            public void onWarning(String e) {
                Log.d("SFG", "onWarning()");
                showToast(e);
                if (AppState.getInstance().listCallback != null) {
                    AppState.getInstance().listCallback.onWarning(e);
                }
            }

            @Override
            public void onOutOfMemory(String e) {
                showToast(e);
                if (AppState.getInstance().listCallback != null) {
                    AppState.getInstance().listCallback.onOutOfMemory(e);
                }
            }
        };
        // checkInfo reports back through the callback above; nothing further happens in this
        // method.
        DbUpdater.getInstance().checkInfo(callback);
    }

    private void saveLanguageResult(final String name, final String url,
            final long time) {
        // name is stored under both the plain and the ORIG key, so the two match right after each
        // download.
        SharedPreferences sp = VoidMoonApplication.getPrefs(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LANGUAGESSTORAGED_NAME", name);
        editor.putString("LANGUAGESSTORAGED_NAME_ORIG", name);
        editor.putString("LANGUAGESSTORAGED_URL", url);
        editor.putLong("LANGUAGESSTORAGED_TIME", time);
        editor.putLong("LANGUAGESSTORAGED_VERAPP", VoidMoonApplication.versionOverride);
        // Removing the TEMP key in the same edit means it disappears in the same commit as the new
        // values are written.
        if (sp.contains("LANGUAGESSTORAGED_NAME_TEMP")) {
            editor.remove("LANGUAGESSTORAGED_NAME_TEMP");
        }
        // commit writes synchronously, so the preferences are stored before this returns and
        // before onDownload calls initLanguage.
        editor.commit();
        // The static fields mirror the keys just written, with langVersionApp taken from the same
        // versionOverride value.
        VoidMoonApplication.currentLangName = name;
        VoidMoonApplication.langUrl = url;
        VoidMoonApplication.currentLangOrigName = name;
        VoidMoonApplication.langSavedTime = time;
        VoidMoonApplication.langVersionApp = VoidMoonApplication.versionOverride;
    }

    private void runOnHandler(Runnable r) {
        handler.post(r);
    }

    protected void showToast(String message) {
        // Posted rather than run directly, so the toast is shown from the main looper even when a
        // callback fires on another thread.
        runOnHandler(new ToastRunnable(this, message));
    }
}
