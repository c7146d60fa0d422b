/*
 * A foreground Android service that signs the user in to a Google account without a prompt, keeps
 * a GoogleApiClient with the Drive and sign-in APIs, and publishes an AppHost as
 * VoidMoonApplication.syncHost so that other code drives sync, save and entry lookup through it.
 * onCreate installs the host, builds the clients and then calls silentSignIn. A successful sign-in
 * stores the email and ID token that every DriveSync call receives through setCredentials. The
 * host's getEntry fills the shared states and flags arrays, which onInfo, getNames and
 * setEditedText later read or change. A token check over the network schedules an automatic
 * signOut on tokenHandler, and onDestroy cancels it, disconnects and clears syncHost.
 */
package ru.ps.voidmoon;

import ru.ps.vm.DriveSync;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in buildClients as both the connection callbacks and the failure listener of
 * apiClient.
 */
public class SGoogle extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * A Handler built with no looper binds to the thread that constructs the service, which for an
     * Android service is the main thread; postToHandler uses it so toasts and syncCallback calls
     * run there.
     */
    private Handler handler = new Handler();

    private GoogleApiClient apiClient;
    private GoogleSignInOptions signInOptions;

    /**
     * Replaced by the host's save, and used from the background threads that reset and save start.
     */
    private DriveSync driveSync;

    private boolean ready = true;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Supplies the 0 to 99 roll in shouldNotify.
     */
    public Random random = new Random();
    public int attemptCount = 0;

    /**
     * Nine slots whose layout is set by getEntry; getEntry replaces the whole array each time.
     */
    private String states[] = new String[] { "", "", "", "", "", "", "", "", "" };
    /**
     * Three slots replaced by getEntry; onInfo sets index 2 to true.
     */
    private boolean flags[] = new boolean[] {true, true, true};

    /**
     * selected holds the country of the last getEntry; mode is set through the host's setMode, and
     * the value 2 also routes status lines to syncCallback.
     */
    private int selected = 0, mode = 0;

    /**
     * Set by onHide; it makes the next shouldNotify return true once and is then cleared.
     */
    private boolean forceAd = false;

    /**
     * The index passed to the last getEntry, which chooses what becomes data; onInfo can move 1 to
     * 2.
     */
    private int reward = 0;

    /**
     * Placeholder credentials used until a sign-in succeeds, and restored by disconnectApi.
     */
    private String userEmail = "nouser@gmail.com";
    private String idToken = "notoken";
    public SharedPreferences prefs;

    /**
     * One hour in milliseconds; checkToken passes timeoutMs / 1000 = 3600 seconds to
     * scheduleSignOut when it does not return early.
     */
    private long timeoutMs = 60*60*1000L;

    private Handler tokenHandler = new Handler();
    /**
     * The pending sign-out, if any; scheduleSignOut and cancelScheduledSignOut keep at most one
     * posted at a time.
     */
    private Runnable signOutRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = VoidMoonApplication.getPrefs(this);
        // prefs must be read first because the DriveSync is built with it.
        driveSync = new DriveSync(this, prefs);

        // googleServiceRunning stays true from here until onDestroy.
        VoidMoonApplication.googleServiceRunning = true;

        // The host is installed before the clients exist, so its getClient can return null until
        // buildClients runs.
        setupCallbacks();

        startForegroundNotification();

        if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.refreshView();

        // buildClients must come before silentSignIn, which passes apiClient to the sign-in API.
        buildClients();

        silentSignIn();
    }

    /**
     * The anonymous host's methods close over this service's fields, so its state lives here
     * rather than in the host.
     */
    private void setupCallbacks() {
        VoidMoonApplication.syncHost =
            new AppHost(this){
                @Override
                public void interrupt() {
                    // Paired with onSave and onSyncFailed, which set it back to false.
                    DriveSync.setInterrupted(true);
                }

                @Override
                public void onInfo(final DictionaryInfo info) {
                    // Posted so that it all runs on the looper of handler, where getEntry runs, and
                    // applies to the entry that is current there.
                    postToHandler(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The info applies only when its name equals the key name that
                                // getEntry stored at index 7.
                                if (states[7] != null && states[7].equals(info.name)) {
                                    states[5] = info.data;

                                    // Index 2 is non-null only when getEntry chose to notify. For
                                    // example, getEntry with index 1 and a true shouldNotify sets
                                    // states[2] to "", so a matching info sets reward to 2 and
                                    // copies info.data into index 1.
                                    if (states[2] != null && (reward == 1 || reward == 2)) {
                                        reward = 2;

                                        states[1] = info.data;
                                    }
                                }

                                // Set whether or not the name matched.
                                flags[2] = true;

                                final ItemSelection selection = new ItemSelection(states, flags);

                                if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.onEntryChanged(reward, selection);
                            }
                        }
                    );
                }

                @Override
                public void onResult(boolean success, Intent data) {
                    // Only a successful result starts another silent sign-in; a failed one changes
                    // nothing.
                    if (success) {
                        silentSignIn();
                    }
                }

                @Override
                public void signIn(boolean show) {
                    SGoogle.this.signIn();
                }

                @Override
                public void signOut() {
                    SGoogle.this.signOut();
                }

                // The shown text is the plain concatenation of every part; for example, the parts
                // "Files: " and "3" give "Files: 3".
                @Override
                public void showStatus(String... parts) {
                    String text = "";

                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        String localized;

                        if (i == 0) {
                            localized = VoidMoonApplication.getLocalized(this.context, part);
                        } else {
                            localized = part;
                        }

                        if (localized != null) {
                            localized.length();
                        }

                        text = text + part;
                    }

                    SGoogle.this.showMessage(text);

                    // Status lines go to syncCallback only in mode 2, which is set through
                    // setMode.
                    if (mode == 2 && VoidMoonApplication.syncCallback != null) {
                        final String message = text;

                        postToHandler(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        VoidMoonApplication.syncCallback.showMessage(message);
                                    }
                                }
                        );
                    }
                }

                @Override
                public GoogleApiClient getClient() {
                    return apiClient;
                }

                @Override
                public void syncAll() {
                    // Without a connected client nothing is synced. The user sees the message and
                    // the failure path onSyncFailed(0) runs.
                    if (apiClient == null || !isApiConnected()) {
                        showStatus(VoidMoonApplication.getLocalized(this.context, "Noconnection"));
                        onSyncFailed(0);
                        return;
                    }

                    // Credentials are set again before each DriveSync operation because a sign-in
                    // may have changed them after driveSync was created.
                    driveSync.setCredentials(userEmail, idToken);
                    driveSync.syncAll();
                }

                @Override
                public void requestSync() {
                    // Unlike syncAll, this path does not check the connection first.
                    driveSync.setCredentials(userEmail, idToken);
                    driveSync.requestSync(context);
                }

                @Override
                public void reset(final boolean hide) {
                    showStatus(VoidMoonApplication.getLocalized(this.context, "Datadrop"));

                    // Local cleanup runs before the connection check, so it happens even when
                    // offline.
                    DriveSync.cleanUp();

                    if (apiClient == null || !isApiConnected()) {
                        showStatus(VoidMoonApplication.getLocalized(this.context, "Noconnection"));
                        onSyncFailed(0);
                    } else {
                        // syncFromDrive runs off the calling thread.
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        driveSync.setCredentials(userEmail, idToken);
                                        driveSync.syncFromDrive(hide);
                                    }
                                }
                        ).start();
                    }

                    // removeLocal runs on the calling thread in both branches, right after the
                    // thread is started and without waiting for it.
                    driveSync.setCredentials(userEmail, idToken);
                    driveSync.removeLocal();
                }

                @Override
                public boolean save(String formatId, String note) {
                    showStatus(VoidMoonApplication.getLocalized(context, "Saving") + "...");

                    // This replaces the shared driveSync. Later syncAll, requestSync and reset calls
                    // then work on this format, the key name from the last getEntry and this note.
                    driveSync = new DriveSync(context, formatId, states[7], note);

                    driveSync.setCredentials(userEmail, idToken);
                    // The data is saved locally first, in both branches.
                    driveSync.saveData();

                    if (apiClient == null || !isApiConnected()) {
                        showStatus(VoidMoonApplication.getLocalized(context, "Savedintothisdevice"));
                        // Offline, upload is called with the same format, key name and note as the
                        // new DriveSync.
                        driveSync.upload(formatId, states[7], note);

                        onSyncFailed(0);
                    } else {
                        showStatus(VoidMoonApplication.getLocalized(context, "SavingintotheCloud") + "...");

                        // The backup runs off the calling thread; the shared driveSync it reads
                        // may be replaced by a later save.
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        driveSync.setCredentials(userEmail, idToken);
                                        driveSync.backupToDrive();
                                    }
                                }
                        ).start();

                        // Returns true only when the cloud backup thread was started. False means
                        // the data stays on this device and the failure is reported through
                        // onSyncFailed(0).
                        return true;
                    }

                    return false;
                }

                @Override
                protected boolean isConnected() {
                    return isApiConnected();
                }

                @Override
                public void onFileCount(int fileCount) {
                    // Passes two parts, the localized label plus ": " and the count.
                    showStatus(
                            VoidMoonApplication.getLocalized(this.context, "FilesNumber") +
                            ": ", Integer.toString(fileCount)
                    );
                }

                @Override
                public void onSynced() {
                    // onSave clears the interrupt flag and resets the mode before the completion
                    // toast and the posted view update.
                    onSave();

                    showStatus(VoidMoonApplication.getLocalized(this.context, "Completed"));

                    postToHandler(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.updateView(true, true, true);
                                }
                            }
                    );
                }

                @Override
                public void onFileRead(int i, String name, String value, String path, long valueLength, String value2, long value3) {
                    // The status shows only the file index and name.
                    showStatus(
                            VoidMoonApplication.getLocalized(this.context, "File: "),
                            Integer.toString(i), " ", name
                    );
                }

                @Override
                public void onFileError(int i, String name, String value) {
                    // Same format as onFileRead, with the error label.
                    showStatus(
                            VoidMoonApplication.getLocalized(this.context, "ErrorintheFile: "),
                            Integer.toString(i), " ", name
                    );
                }

                @Override
                public boolean isReady() {
                    return SGoogle.this.isReady();
                }

                @Override
                public void onFinish() {
                    SGoogle.this.onSyncFinished();
                }

                @Override
                public void onSave() {
                    // Clears the flag that interrupt sets.
                    DriveSync.setInterrupted(false);

                    if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.resetMode();
                }

                @Override
                public void onSyncFailed(int time) {
                    // The callers in this file all pass 0 as time.
                    DriveSync.setInterrupted(false);

                    if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.switchMode(time);
                }

                @Override
                public ItemSelection getEntry(AAboutDescr descr, int dayY, int month, int date, int weekday, int hours, int min, int country, int gmt_h, int gmt_m, int timezone_h, int timezone_m, int altTimezoneHour, int dayLight, float scale, boolean altTimeFirst, int index, PackageManager packageManager) {
                    // The key built from the date, zone and display settings names the entry; its
                    // name becomes states[7].
                    FileInfo key = AstroTables.createFileInfo(context, month, country,
                            gmt_h, gmt_m, timezone_h,
                            timezone_m, altTimezoneHour, dayLight, scale,
                            altTimeFirst);

                    // A local DriveSync reads the cached content and info, so the shared driveSync
                    // is left unchanged.
                    DriveSync ds = new DriveSync(context, AstroTables.formats[country], key.name, "");
                    ds.setCredentials(userEmail, idToken);
                    String content = ds.loadCurrent();
                    DictionaryInfo entry = ds.getInfo();
                    // Null when there is no info, which makes extra "NULL" and flags[2] false.
                    String formatId = entry != null ? entry.data : null;
                    String values[] = AstroTables.getTexts(context, 0, country, key);

                    // Each call makes a new roll and may use up a reward credit or the forceAd
                    // flag.
                    boolean shouldNotify = shouldNotify(country, packageManager, index);

                    selected = country;

                    reward = index;

                    String extra = formatId != null ? formatId : "NULL", data = "";

                    // reward picks the data: 0 gives the cached content or "NULL", 1 gives
                    // values[1], and 2 gives the format id or "NULL"; any other index leaves data
                    // as "".
                    if (reward == 0) {
                        data = content != null ? content : "NULL";
                    } else if (reward == 1) {
                        data = values[1];
                    } else if (reward == 2) {
                        data = extra;
                    }

                    // Only the local ds receives the data.
                    ds.setData(data);

                    // Other callbacks rely on this layout: 0 values[0], 1 data when notifying, 2
                    // "" when notifying and null otherwise, 3 values[1], 4 cached content, 5
                    // format id or "NULL", 6 data, 7 key name, 8 format. onInfo matches index 7
                    // and tests index 2, and setEditedText overwrites index 6.
                    states = new String[]
                            {
                                    values[0],
                                    shouldNotify ? data : "",
                                    shouldNotify ? "" : null,
                                    values[1], content, extra, data, key.name, AstroTables.formats[country]
                            };

                    // Index 0 tells whether content was cached, index 1 is always true, and index
                    // 2 tells whether a format id was found.
                    flags = new boolean[]{content != null, true, formatId == null ? false : true};

                    return new ItemSelection(states, flags);
                }

                @Override
                public String[] getNames() {
                    // Returns the array itself, so callers see later setEditedText writes until
                    // the next getEntry replaces it.
                    return states;
                }

                @Override
                public int getSelected() {
                    return selected;
                }

                @Override
                public void setMode(int index) {
                    SGoogle.this.mode = index;
                }

                @Override
                public void onHide() {
                    forceAd = true;
                }

                @Override
                public int getMode() {
                    return mode;
                }

                @Override
                public int getAction() {
                    return reward;
                }

                @Override
                public void setEditedText(String message) {
                    // Writes into the current array only; the next getEntry discards it.
                    states[6] = message;
                }

                @Override
                public void setStage(int factor) {
                    // Forwards to a static DriveSync setting, so it affects every DriveSync
                    // instance.
                    DriveSync.setMode(factor);
                }

                @Override
                public void onCancel() {}
            };
    }

    /**
     * startSignInIntent builds the intent from apiClient and passes it to syncCallback to launch;
     * with no callback registered nothing is shown.
     */
    protected void signIn() {
        startSignInIntent(true);
    }

    protected boolean isApiConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    /**
     * On success the email and token are stored and then checked over the network. On failure
     * syncCallback is told and disconnectApi runs, which restores the placeholders only if the
     * client was connected or connecting.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("SGoogle", "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            userEmail = acct.getEmail();
            idToken = acct.getIdToken();

            checkToken(idToken);

            Log.d("SGoogle", userEmail);

            if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.onSignedIn();
        } else {
            if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.onSignedOut();

            disconnectApi();
        }
    }

    /**
     * Runs on a new thread: a GET with the email and token, a 5 s timeout and HTTP errors ignored,
     * so any body is parsed as JSON. If the returned token equals the one sent, sign-out is
     * scheduled after "dt" seconds, clamped at zero, and the method returns; a different token
     * returns with nothing scheduled. After an IOException (logged, then a 5 s wait) or a
     * JSONException, the loop ends and the default 3600 s sign-out is scheduled.
     */
    private void checkToken(final String token) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 1; i++) {
                            try {
                                String result = Jsoup.connect("https://sync.example/pg/token.json").data("email", userEmail, "token", token)
                                        .timeout(5000).ignoreContentType(true).ignoreHttpErrors(true).method(Connection.Method.GET).execute().body();

                                JSONObject data = new JSONObject(result);

                                // "dt" is the remaining lifetime of the token in seconds
                                long remainingSeconds = data.getLong("dt");
                                String idToken = data.getString("token");

                                if (idToken != null && idToken.equals(token)) {
                                    // For example, "dt" of 1800 posts signOut 1,800,000 ms later;
                                    // postDelayed may be called from this worker thread, and
                                    // signOut then runs on tokenHandler's looper.
                                    scheduleSignOut(Math.max(0L, remainingSeconds));
                                }

                                return;
                            } catch (IOException e) {
                                Log.e("SGoogle", "CONNECTION ERROR", e);

                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e2) {
                                    Log.e("SGoogle", "SOMETHING WRONG", e2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        scheduleSignOut(timeoutMs / 1000);
                    }
                }
        ).start();
    }

    /**
     * delay is in seconds and is multiplied by 1000 for postDelayed; the earlier pending sign-out
     * is removed first.
     */
    protected void scheduleSignOut(long delay) {
        cancelScheduledSignOut();

        signOutRunnable = new Runnable() {
            @Override
            public void run() {
                signOut();
            }
        };

        tokenHandler.postDelayed(signOutRunnable, delay*1000);
    }

    /**
     * With nothing pending, it only resets the field to null.
     */
    protected void cancelScheduledSignOut() {
        if (signOutRunnable != null) {
            tokenHandler.removeCallbacks(signOutRunnable);
        }

        signOutRunnable = null;
    }

    /**
     * Returns whether the entry should notify, from a 0 to 99 roll against a threshold dice. dice
     * is 100 for formats 0 and 1, and for a higher format whose package was installed from the
     * store; otherwise it is secondaryValue. With dice 100 the roll is always lower, so the answer
     * is always true. With secondaryValue 30 a roll of 42 gives false, unless a reward credit or
     * forceAd applies.
     */
    private boolean shouldNotify(int currentFormat, PackageManager packageManager, int index) {
        int value = random.nextInt(100);

        String packageName = AstroTables.packageNames[currentFormat];
        boolean included = currentFormat > 1?
                VoidMoonApplication.isInstalledFromStore(packageManager, packageName) : false;

        int dice = (currentFormat == 0 || currentFormat == 1
                || included)? 100 : VoidMoonApplication.secondaryValue;

        // Because && stops early, consumeRewardCredit is called only for index 1 when dice is
        // below 100.
        if (index == 1 && dice < 100 && VoidMoonApplication.consumeRewardCredit()) {
            return true;
        }

        if (value < dice || forceAd) {
            if (forceAd) forceAd = false;

            return true;
        }

        return false;
    }

    private void clearSyncHost() {
        VoidMoonApplication.syncHost = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the superclass result unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the pending sign-out so that it cannot run after the service is gone.
        cancelScheduledSignOut();

        // The client holds this service as its callbacks.
        if (apiClient != null) apiClient.disconnect();

        clearSyncHost();

        // true also removes the foreground notification.
        stopForeground(true);

        VoidMoonApplication.googleServiceRunning = false;

        if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.onServiceDestroyed();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundNotification() {
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, getLaunchIntent(this), 0);

        // Channels exist only from Android O on; older versions get an empty channel id.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationHelper.createChannel(this, "Keep alive", "Lunar Calendar Foreground") : "";

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setContentTitle((CharSequence)getResources().getString(R.string.app_alias)).setContentText(VoidMoonApplication.getLocalized(this, "Description"))
                .setContentIntent(pendingintent);

        // Below API 21 only the app icon is set; from 21 on, an icon and an accent color are set.
        if (Build.VERSION.SDK_INT < 21) {
            notificationBuilder.setSmallIcon(VoidMoonApplication.getAppIconResId());
        } else {
            // getNotificationIconAndColor must return at least two entries.
            int colors[] = VoidMoonApplication.getNotificationIconAndColor();

            notificationBuilder.setSmallIcon(colors[0]);
            notificationBuilder.setColor(colors[1]);
        }

        notification = notificationBuilder.build();
        notification.flags = 34;

        startForeground(468555, notification);
    }

    /**
     * Returns an intent that reopens the app's existing task, or one for AAboutDescr if no task is
     * found. From Lollipop on it takes the first of the app's own tasks from getAppTasks. Before
     * Lollipop it scans up to 1024 recent tasks for this package without breaking, so the last
     * match wins. setFlags replaces all flags of the task's base intent with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    @SuppressLint("NewApi")
    public Intent getLaunchIntent(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Intent returnIntent = new Intent();

        boolean appFound = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            List<ActivityManager.AppTask> tasks = am.getAppTasks();

            for (ActivityManager.AppTask task : tasks) {
                ActivityManager.RecentTaskInfo rt = task.getTaskInfo();

                returnIntent = rt.baseIntent;

                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                appFound = true;

                break;
            }
        } else {
            List<ActivityManager.RecentTaskInfo> recentTaskInfos = am.getRecentTasks(1024, 0);

            final String packageName = context.getPackageName();

            if (!recentTaskInfos.isEmpty()) {
                final int nTasks = recentTaskInfos.size();

                for (int i = 0; i < nTasks; ++i) {
                    final ActivityManager.RecentTaskInfo recentTaskInfo = recentTaskInfos.get(i);

                    if (recentTaskInfo.baseIntent.getComponent().getPackageName().equals(packageName)) {
                        returnIntent = recentTaskInfo.baseIntent;

                        returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        appFound = true;
                    }
                }
            }
        }

        if (!appFound) {
            returnIntent = new Intent(this, AAboutDescr.class);
        }

        return returnIntent;
    }

    private void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Because the toast is posted, showMessage may be called from the sync threads started in
     * reset and save.
     */
    protected void showMessage(String message) {
        postToHandler(
                new ToastRunnable(this, message)
        );
    }

    protected void startSignInIntent(boolean first) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);

        if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.handleIntent(signInIntent);
    }

    /**
     * SIGN_IN_MODE_OPTIONAL lets the client connect whether or not an account is signed in.
     */
    protected void connectApi() {
        if (apiClient != null) {
            // Skips connect while already connected or connecting, so repeated connectApi calls do
            // not start a second connection.
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }
    }

    /**
     * The placeholders are restored and onDisconnected is sent only when the client was connected
     * or connecting.
     */
    protected void disconnectApi() {
        if (apiClient != null) {
            if (apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();

                userEmail = "nouser@gmail.com";
                idToken = "notoken";

                if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.onDisconnected();
            }
        }
    }

    /**
     * Each object is built once and reused. requestIdToken makes a successful result carry the ID
     * token that checkToken sends.
     */
    protected void buildClients() {
        if (signInOptions == null) {
            signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE).requestScopes(Drive.SCOPE_APPFOLDER)
                        .requestEmail().requestIdToken(VoidMoonApplication.keyOne).build();
        }

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * A cached result is handled at once and is followed by connectApi. In the asynchronous branch
     * only handleSignInResult runs, and connectApi is not called there.
     */
    protected void silentSignIn() {
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);

        if (opr.isDone()) {
            Log.d("SGoogle", "Got cached sign-in");

            GoogleSignInResult result = opr.get();

            handleSignInResult(result);

            connectApi();
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    /**
     * When the client is not connected, only the pending sign-out is cancelled. Otherwise, after
     * the sign-out completes, syncCallback is told, the client is disconnected, and a new silent
     * sign-in starts.
     */
    protected void signOut() {
        cancelScheduledSignOut();

        if (apiClient != null && apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.onSignedOut();

                            disconnectApi();
                            silentSignIn();
                        }
                    }
            );
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("SGoogle", "onConnected()");

        if (VoidMoonApplication.syncCallback != null) VoidMoonApplication.syncCallback.onConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("SGoogle", "onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("SGoogle", "onConnectionFailed:" + result);
    }

    protected boolean isReady() {
        return ready;
    }

    /**
     * Reached through the host's onFinish; its body here is empty.
     */
    protected void onSyncFinished() {

    }
}
