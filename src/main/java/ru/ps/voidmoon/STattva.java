/*
 * Finds the tattva interval that contains a location's time and notifies with its number and span.
 * In full mode it also shows which of five equal sub-parts is current. onCreate reads the
 * name-order and full-mode preferences once. These choose the icon tables, the sound keys and
 * which static name array supplies the title. calculate scans sunrises and queries houseIntervals,
 * then notifyAndGetNextChange posts the notification and returns the next alarm time: the sub-part
 * end in full mode, otherwise the interval end. The ready flag decides whether onDestroy cancels
 * that alarm, and wake lock slot 4 is held from onCreate to onDestroy.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.ps.calc.HouseInterval;

/**
 * Tattva notification service.
 */
public class STattva extends BaseLocationService {

	/**
	 * The two orders differ only in positions 3 and 4. loadTattvaNames and loadTattvaNamesApasFirst fill
	 * them with localized names before each calculation.
	 */
	private static String[] tattvaNamesNormal=new String[]{"Akasha tattva","Vayu Tattva","Tejas tattva","Prithvi tattva","Apas tattva",""};
	private static String[] tattvaNamesApasFirst=new String[]{"Akasha tattva","Vayu Tattva","Tejas tattva","Apas tattva","Prithvi tattva",""};

   	/**
   	 * Both flags default to true and are overwritten from preferences in onCreate, after
   	 * super.onCreate.
   	 */
   	private boolean apasBeforePrithvi=true;
   	private boolean fullTattva=true;
	private HouseInterval currentTattva;
	/**
	 * Holds the sound decision from the latest notification.
	 */
	private boolean soundOn=false;

	@Override
	public void onCreate() {
	    WakeLockManager.acquire(this, 4);
		super.onCreate();
		apasBeforePrithvi=prefs.getBoolean("apasbefprit", apasBeforePrithvi);
		fullTattva=prefs.getBoolean("FULLTATTVA", fullTattva);
	}

	@Override
	protected void onCalculate() {
		loadTattvaNames();
		loadTattvaNamesApasFirst();
	}

	private void loadTattvaNames() {
    	tattvaNamesNormal[0] = localize("akasha");
    	tattvaNamesNormal[1] = localize("vayu");
    	tattvaNamesNormal[2] = localize("tejas");
    	tattvaNamesNormal[3] = localize("prithivi");
    	tattvaNamesNormal[4] = localize("apas");
    	tattvaNamesNormal[5] = "";
	}

	private void loadTattvaNamesApasFirst() {
    	tattvaNamesApasFirst[0] = localize("akasha");
    	tattvaNamesApasFirst[1] = localize("vayu");
    	tattvaNamesApasFirst[2] = localize("tejas");
    	tattvaNamesApasFirst[3] = localize("apas");
    	tattvaNamesApasFirst[4] = localize("prithivi");
    	tattvaNamesApasFirst[5] = "";
	}

    @Override
    public void onDestroy() {

		super.onDestroy();
		Log.d("STattva","onDestroy()");
    	if (!ready) AlarmScheduler.cancelTattva(this, prefs);
    	WakeLockManager.release(4);
    }

	@Override
	protected void onStopped() {

		Log.d("STattva","cancelWrapper()");
		notificationManager.cancel(5);
		notificationManager.cancel(2);
    	AlarmScheduler.cancelTattva(this, prefs);
	}

	@Override
	public void calculate(Location loc, boolean useAlarms) {
		// This preference, not useAlarms, is what scheduleTattva receives as its wakeup flag.
		boolean soon=prefs.getBoolean("WAKEUPTAT20161123",true);

		updateCalculators(loc);

		Log.d("STattva","calcWrapper()");
		findCurrentTattva(loc);
		Log.d("STattva","calcWrapperEnd()");

		handler.removeCallbacks(timeoutTask);

		// The one-hour default is used only when the service is stopped and no notification is
		// built.
		long next=System.currentTimeMillis()+3600000L;
		boolean stopped=isStopped();
		if (!stopped) next=notifyAndGetNextChange(loc,soon);

		boolean showNots=prefs.getBoolean("showtatnots", false);
		// Both branches schedule at next. The else branch also clears ids 5 and 2, and when
		// notifications are off ready stays false, so onDestroy cancels that alarm.
		if (currentTattva!=null && showNots && !stopped) {
			AlarmScheduler.scheduleTattva(this, soon, next, false, prefs);
			ready=true;
		}
		else {
			AlarmScheduler.scheduleTattva(this, soon, next, false, prefs);
			notificationManager.cancel(5);
			notificationManager.cancel(2);
			ready=showNots && !stopped;
		}
	}

	private void updateCalculators(Location loc) {

		getCalculator().scanSunRises(loc.getTime(),loc.getLatitude(),loc.getLongitude(),0.0);
	}

	protected void findCurrentTattva(Location loc) {

		ArrayList<HouseInterval> tattvas = getCalculator().houseIntervals(loc.getTime(), loc.getLatitude(), loc.getLongitude(), 0.0, true);
		currentTattva=null;
		if (tattvas!=null && tattvas.size()>0) currentTattva=tattvas.get(0);
	}

	private long notifyAndGetNextChange(Location loc, boolean soon) {

		// With no interval found, nothing is posted and the retry comes two hours later.
		if (currentTattva==null) return System.currentTimeMillis()+1000*60*60*2;

		int part=0;
		int tattvaNumber=0;
		// Maps the index to 1..5, and multiples of 5 become 5: index 7 gives 2, index 10 gives 5.
		if (currentTattva.getIndex()%5!=0)tattvaNumber=currentTattva.getIndex()%5;else tattvaNumber=5;
		long delta=loc.getTime()-currentTattva.getStart();
		long total=currentTattva.getEnd()-currentTattva.getStart();
		part=segmentOf(total,delta);
		// Each sub-part is total/5 long, using integer division. With start 0, end 1000 and time
		// 450, part is 3, so the span is 400 to 600. The last part may end up to 4 ms before the
		// interval end.
		long partStart=currentTattva.getStart()+(long)(total/5l)*(long)(part-1);
		long partEnd=currentTattva.getStart()+(long)(total/5l)*(long)(part);

		SimpleDateFormat sdf=getTimeFormat();
   		String msg=localize("tattva")+" : \u2116 "+tattvaNumber+" "+localize("from")+" "+sdf.format(currentTattva.getStart()) +" "
   				+ VoidMoonApplication.codePointToString(8212)+" "+localize("till")+" "+sdf.format(currentTattva.getEnd());
		if (fullTattva) {
       		msg=localize("tattva")+" : \u2116 "+tattvaNumber+" "+sdf.format(currentTattva.getStart()) +" "
       				+ VoidMoonApplication.codePointToString(8212)+"  "+sdf.format(currentTattva.getEnd())
       				+"("+sdf.format(partStart)+" "+ VoidMoonApplication.codePointToString(8212)+" "+sdf.format(partEnd)+")";
		}

	   	int tpic;
	   	int tecolor;
	   	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
		   	// Full mode picks an icon by tattva, sub-part and order. Otherwise the order flag
		   	// chooses between two per-tattva tables.
		   	tpic=(fullTattva) ? AstroTables.getTattvaIconFull(tattvaNumber,part,apasBeforePrithvi) : (apasBeforePrithvi) ? AstroTables.getTattvaIconApasFirst(tattvaNumber) : AstroTables.getTattvaIconNormal(tattvaNumber);
	        tecolor = -1;
		}
    	else {
       		int[] icons=(fullTattva) ? AstroTables.getTattvaIconPairFull(tattvaNumber,part,apasBeforePrithvi) : (apasBeforePrithvi) ? AstroTables.getTattvaIconPairApasFirst(tattvaNumber) : AstroTables.getTattvaIconPairNormal(tattvaNumber);
       		tpic=icons[0];
       		tecolor = icons[1];
    	}

    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, autoLoadStates), 0);

        // tattvaNumber-1 is 0..4, so the empty sixth name is never used here.
        String contentTitle=(apasBeforePrithvi) ? tattvaNamesApasFirst[tattvaNumber-1] : tattvaNamesNormal[tattvaNumber-1];
        String contentText=sdf.format(currentTattva.getStart()) +" "+ VoidMoonApplication.codePointToString(8212)+" "+sdf.format(currentTattva.getEnd());
        if (fullTattva) {
        	contentText=sdf.format(currentTattva.getStart()) +" "+ VoidMoonApplication.codePointToString(8212)+" "+sdf.format(currentTattva.getEnd())
        			+"\n("+sdf.format(partStart)+" "+ VoidMoonApplication.codePointToString(8212)+" "+sdf.format(partEnd)+")";
        }

        // Add ability to remove message
        int unclearable=prefs.getBoolean("clearnotificationsaftertheyarepressed", false) ? Notification.FLAG_AUTO_CANCEL : 0;
        boolean v=prefs.getBoolean("unclearablemsgtat",false);
        if (v) unclearable|=Notification.FLAG_NO_CLEAR;

        boolean userVibroSound=prefs.getBoolean("USELIGHTVIBROSOUNDTAT201603131907",true);

        boolean nightMode=prefs.getBoolean("NIGHTMODE", true);
        boolean isNightNow=calendar.get(Calendar.HOUR_OF_DAY)<22 && (calendar.get(Calendar.HOUR_OF_DAY)>=9)?false:true;
        // Full mode keys the sound setting by tattva and sub-part, and only by tattva otherwise.
        // The general tattva sound setting must also be on.
        soundOn=isTattvaSoundOn(tattvaNumber,part);
    	userVibroSound=soundOn && userVibroSound;
    	// At night with night mode on, only lights and vibration
    	int defaults=0;
    	if (userVibroSound) defaults=(nightMode && isNightNow) ? Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL;

    	Notification notification=NotificationHelper.buildNotification(this,msg,tpic,tecolor,System.currentTimeMillis(),contentIntent,contentTitle,contentText,unclearable,defaults);
        // Posts id 2, which onStopped and calculate's else branch clear together with id 5.
        notificationManager.notify(2, notification);
        // Full mode wakes at each sub-part boundary, so the shown sub-part is refreshed five times
        // per interval.
        return (fullTattva) ? partEnd : currentTattva.getEnd();
	}

	private boolean isTattvaSoundOn(int tattvaNum, int innerNum) {

		int keyNum=(fullTattva) ? AstroTables.getTattvaSoundKey(tattvaNum, innerNum, apasBeforePrithvi) : AstroTables.getTattvaSoundKeyApas(tattvaNum, apasBeforePrithvi);
		// A missing key counts as sound on.
		return prefs.getInt("TATSOUND"+keyNum,1)==1;
	}

	/**
	 * Returns 1..5 from the ratio total/delta. The thresholds 5, 2.5, 5/3 and 1.25 match elapsed
	 * fractions below 0.2, 0.4, 0.6 and 0.8.
	 */
	private int segmentOf(long total, long delta) {

		// Zero elapsed time is part 1, which also avoids dividing by zero.
		if (delta==0) return 1;
		double p=(double)total/delta;
		// An exact boundary goes to the earlier part: delta equal to total/5 gives p=5, so part 1.
		// A delta past the end or a negative delta yields 5.
		int s=(p>=5)?1:(p>=2.5)?2:(p>=5.0/3.0)?3:(p>=1.25)?4:5;
		return s;
	}

}
