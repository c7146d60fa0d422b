/*
 * Works out which moon period covers the current time on each doWork pass, shows it in a
 * notification and on the home-screen widgets, and schedules an alarm for the next change. The
 * period comes from the event list that onStartWork takes from VoidMoonApplication.dayEvents. When
 * the time is outside AstroTables.tableRange or the list is null or empty, it comes from the
 * calculator's houseSpans instead. advanceToTime fills the index, planet, voc and period fields
 * that isVoidNow and showNotification read, so it must run before them. onCreate calls
 * WakeLockManager.acquire and onDestroy calls WakeLockManager.release.
 */
package ru.ps.voidmoon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SVoidMoon extends SBaseService {

    /**
     * Alarm time for the next pass: the start of the next event, or the end of the computed period
     * in fallback mode.
     */
    private long nextChangeTime = 0;
    /**
     * Whether the period last shown is void; showNotification writes it to prefs under
     * currentStateKey.
     */
    private boolean saveFlag = false;

    /**
     * The scan in advanceToTime stops at the first event that starts after now, so it assumes the
     * list is ordered by start time.
     */
    private ArrayList<DateSpan> events = new ArrayList<DateSpan>();

    // set when the current time is outside the tables or there are no events, so the period is calculated directly
    private boolean useFallback = false;

    /**
     * In table mode only the three indexes are set; planet and voc are set only in fallback mode.
     */
    private int currentIndex, voc, previousIndex, nextIndex, planet;
    private long[] period = {System.currentTimeMillis(), System.currentTimeMillis() + AlarmManager.INTERVAL_DAY * 10};

    protected boolean showSeptenerPlanets = true;

    @Override
    public void onCreate() {
        WakeLockManager.acquire(this, 5);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("SVoidMoon", "onDestroy()");
        super.onDestroy();
        // The alarm is cancelled only when running is false; doWork sets running to true after it
        // schedules one.
        if (!running) {
            AlarmScheduler.cancelVoidMoon(this, prefs);
        }
        WakeLockManager.release(5);
    }

    @Override
    public void doWork(boolean wakeup, boolean initialized) {
        showSeptenerPlanets = prefs.getBoolean("showjustseptenerplanets", showSeptenerPlanets);
        long actualTime = System.currentTimeMillis();

        // The range checks come first and the null check before size(), so short-circuit
        // evaluation never calls size() on a null list.
        useFallback = ( actualTime < AstroTables.tableRange[0]  || actualTime > AstroTables.tableRange[1] || events == null || events.size() == 0);
        Log.d("SVoidMoon", "calcWrapper()");
        // Also sets currentIndex, previousIndex, planet, voc and period, which showNotification
        // reads, so it has to run first.
        nextChangeTime = advanceToTime(actualTime);
        Log.d("SVoidMoon", "calcWrapperEnd()");
        // When isStopped reports true, nothing is shown and no alarm is scheduled.
        boolean lastMsgWasLocked = isStopped();
        if (!lastMsgWasLocked) showNotification();
        boolean shownotif = prefs.getBoolean("showvocnots", true);
        if (shownotif && !lastMsgWasLocked) {
            // In table mode, if the current event is the last one, nextIndex equals currentIndex
            // and its start is already past, so no alarm is set.
            if (nextChangeTime > actualTime) {
                AlarmScheduler.scheduleVoidMoon(this, wakeup, nextChangeTime, false, prefs);
                running = true;
            }
        }
    }


    @Override
    protected void onStartWork() {
        events = VoidMoonApplication.dayEvents;
    }

    private boolean isVoidNow() {
        if (useFallback) {
            return voc == 0;
        } else {
            // An event type of 12 or more marks a void period.
            return events.get(currentIndex).getType() >= 12;
        }

    }

    private void showNotification() {
        SimpleDateFormat dot = getDotDateFormat();
        SimpleDateFormat dmt = getDateFormat();
        long start, end;
        start = useFallback ? period[0] : events.get(currentIndex).getStart();
        end = useFallback ? period[1] : events.get(currentIndex).getEnd();
        boolean isVoid = isVoidNow();
        saveFlag = isVoid;
        // During a void period the void event's own type is not used for the icon and name
        // lookups; the preceding event's type is used instead.
        int sign = (useFallback ? planet : events.get(isVoid ? previousIndex : currentIndex).getType());
        String af = dot.format(start);
        String bf = dot.format(end);
        int icon = -1;
        int iconAlt = -1;

        // Before Lollipop a single icon is chosen and USEOLDICONS can pick the older set; iconAlt
        // then stays -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            icon = AstroTables.getIcon(sign, isVoid, prefs.getBoolean("USEOLDICONS", false));
        } else {
            int[] icons = AstroTables.getIconPair(sign, isVoid);
            icon = icons[0];
            iconAlt = icons[1];
        }

        String sd = dmt.format(start);
        String ed = dmt.format(end);
        // Planet name, then ": " and the void text when void, then the start and end dates joined
        // by the separator character.
        String notificationText = localize(AstroTables.getPlanetKey(sign)) + (isVoid ? ": ".concat(VoidMoonApplication.getLocalized(this, "voidText")) : "") + ": " + sd + " " + VoidMoonApplication.codePointToString(8212) + " " + ed;
        final Intent intent = VoidMoonApplication.getReturnIntent(this, autoLoadStates);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        String s = sd + " " + VoidMoonApplication.codePointToString(8212) + " " + ed;
        String title = localize(AstroTables.getPlanetKey(sign)) + (isVoid ? ": ".concat(VoidMoonApplication.getLocalized(this, "voidText")) : "");
        boolean afterPress = prefs.getBoolean("clearnotificationsaftertheyarepressed", false), unclearable = prefs.getBoolean("unclearablemsgvm", false);


        // The two preferences can set either flag or both; the value is cast to int when passed to
        // the helper.
        long flags = 0;
        if (afterPress) flags |= Notification.FLAG_AUTO_CANCEL;
        if (unclearable) flags |= Notification.FLAG_NO_CLEAR;

        final boolean lightVibro = prefs.getBoolean("USELIGHTVIBROSOUND201603131907", true);
        final boolean nightMode = prefs.getBoolean("NIGHTMODE", true);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Night is any hour from 22 through 8; for example hour 23 or 8 is night and hours 9 to 21
        // are day.
        boolean notnightTime = hour < 22 && hour >= 9;

        // 6 is the night pattern, -1 the day one, 0 turns light vibration off
        int vibPattern = lightVibro ? (nightMode && !notnightTime ? 6 : -1) : 0;


        Notification n = NotificationHelper.buildNotification(this, notificationText, icon, iconAlt, System.currentTimeMillis(), pi, title, s, (int) flags, vibPattern);

        // Id 1 is fixed, so each pass replaces the previous notification.
        notificationManager.notify(1, n);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(VoidMoonApplication.currentStateKey, saveFlag);
        editor.commit();

        // All WVoc widgets get the same views: the notification's icon, a "Now" or "notNow" label
        // and the same click intent.
        ComponentName thisWidget = new ComponentName(this, WVoc.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        RemoteViews views2 = new RemoteViews(getPackageName(), R.layout.widget);
        views2.setImageViewResource(R.id.ib, icon);
        views2.setTextViewText(R.id.place1, localize("app_name"));
        views2.setTextViewText(R.id.place, localize(isVoid ? "Now" : "notNow"));
        views2.setOnClickPendingIntent(R.id.ib, pi);
        for (int widgetId : allWidgetIds) {
            manager.updateAppWidget(widgetId, views2);
        }
    }

    /**
     * Returns the next change time. In fallback mode houseSpans supplies planet, voc, period start
     * and period end in that order, and the end is returned.
     */
    private long advanceToTime(long actualTime) {
        if (useFallback) {
            long[] out = getCalculator().houseSpans(actualTime, showSeptenerPlanets);
            planet = (int) out[0];
            voc = (int) out[1];
            period = new long[]{out[2], out[3]};
            return period[1];
        }
        currentIndex = 0;
        // Counts the events that have started, then steps back one. With starts 10, 20, 30: now 25
        // gives current 1, previous 0, next 2, returning 30. Now 35 gives current 2 and next
        // clamped to 2, returning a past 30. Now 5 gives current 0 and next 1, returning 20.
        for (int i = 0; i < events.size() && events.get(i).getStart() <= actualTime; i++) {
            currentIndex++;
        }
        currentIndex = currentIndex - 1 < 0 ? 0 : currentIndex - 1;
        previousIndex = (currentIndex - 1 >= 0 ? currentIndex - 1 : 0);
        nextIndex = ((currentIndex + 1) > (events.size() - 1) ? events.size() - 1 : currentIndex + 1);
        return events.get(nextIndex).getStart();
    }


}
