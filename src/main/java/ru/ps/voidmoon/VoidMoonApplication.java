/*
 * Acts as the app's Application subclass and as a store of static state and helpers that the rest
 * of the app reads directly. onCreate fills the statics in a fixed order: language names and cache
 * info from raw JSON resources, fonts, file paths, key strings, preferences, the reward counter,
 * the database manager and the analytics tracker, then the language settings, and finally the
 * event lists. Those event lists are read from SQLite tables into public static ArrayLists.
 * Localized text is looked up on each call from language tables, with the column chosen from the
 * current language statics. Other helpers cover bitmaps, store links, rating dialogs, service
 * control, reward credits and API-level shims.
 */
package ru.ps.voidmoon;

import ru.ps.vm.SFG;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraMailSender;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reports are set up by ACRA from attachBaseContext, and this annotation makes its mail
 * sender the delivery route; checkPackage fulfils the PackageChecker contract.
 */
@AcraMailSender(mailTo = "feedback@app.example")
public class VoidMoonApplication extends Application implements PackageChecker {

    /**
     * Sentinel meaning "no stored language name"; queryText and queryArrayRaw compare
     * currentLangName to it to choose both the selected column and the id column.
     */
    public static String noDataFound = "_NODATAFOUND_";
    public static String currentLang = "en";
    public static String coordsExtra = "coordsEXTRA";

    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    public static long cacheTimeout = 1000 * 60 * 10; //10min
    public static long defaultTime = 0;
    /**
     * Default for the stored language app version; clearLanguageCache treats it as "nothing
     * stored" and skips clearing.
     */
    public static long noVersion = -1;
    public static boolean wasInitialized = false;


    public static String currentStateKey = "currentstate";

    public static String stringsFileName = "strings.xml";
    public static String noOrigFound = "_NOORIGFOUND_";
    public static String noUrlFound = "_NOURLFOUND_";
    /**
     * 21 days in milliseconds, 1,814,400,000; the L suffix makes the product long arithmetic from
     * the start.
     */
    public static long threeWeeksMillis = 1000L * 60 * 60 * 24 * 21;
    public static int lastBackground = R.drawable.bg1;
    public static boolean showAds = true;
    public static String separator = "|";
    /**
     * The pipe is escaped because a bare "|" is regex alternation and would split between every
     * character.
     */
    public static String separatorRegex = "\\|";
    public static String tempDirName = "/temp/";
    public static String dbDirName = "/databases/";
    public static String dbFileName = "voidmoon";

    /**
     * Filled in onCreate from the langs_json raw resource; null until then.
     */
    public static HashMap<String, String> languageMap = null;
    /**
     * Filled in onCreate by parsing the info_json raw resource; null until then.
     */
    public static DbUpdater.InfoSnapshot infoData = null;

    public static boolean initDone = false;
    public static boolean languageListLoaded = false;
    public static int sampleValue = 38;
    public static int secondaryValue = 29;
    public static String jobSchedulerType = "JOBSCHEDULER_TYPE";
    public static long rewardedVideoCounter = 0;
    public static boolean adsEnabled = false;
    /**
     * Cached by the first getPrefs call; the dialog listeners below use it directly, so getPrefs
     * must already have run, which onCreate ensures.
     */
    private static SharedPreferences prefs;

    private static int fixedMagic = 20142017;
    /**
     * Empty until onCreate decodes it; isInstalledFromStore compares the installer name against
     * it.
     */
    private static String installerPackage = "";

    private static boolean useCurrentLang = true;
    private static boolean showOnlySeptenaryPlanets = true;
    private static LocationManager locationManager;
    public static boolean flagAb = false;
    public static boolean googleServiceRunning = false;
    public static boolean downloadServiceRunning = false;
    public static ActivityCallback syncCallback;
    public static AppHost syncHost;

    /**
     * This key and the two below stay empty until onCreate builds them from AstroTables byte
     * arrays as UTF-8.
     */
    public static String keyThree = "";
    public static String interstitialAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static String adsAppId = "YOUR_APP_ID";
    public static String rewardedAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static String keyOne = "";
    public static String keyTwo = "";

    /**
     * Holds a stored language name, or noDataFound after loadLanguagePrefs when none is stored;
     * that sentinel switches the lookup queries to currentLang.
     */
    public static String currentLangName = "en__";
    public static String currentLangOrigName = "en__";
    public static String langUrl = "";
    public static long langSavedTime = 0;
    /**
     * Stored language app version; clearLanguageCache compares the stored value against
     * versionOverride.
     */
    public static long langVersionApp = 1;
    public static long versionOverride = 4;
    public static String langStartedFromMain = "LANGSTARTEDFROMMAINSCREEN";
    public static File filesDir;

    /**
     * Twelve sign names at indexes 0 to 11, followed by two VoC labels at indexes 12 and 13.
     */
    protected static String[] signNames = {"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpius",
            "Sagittarius", "Capricornus", "Aquarius", "Pisces", "VoC", "VoC is Now"};
    protected static String[] phaseNames = {"newmoon", "1st quater", "full moon", "last quater"};
    /**
     * Index 0 is an empty label, so an eclipse value of 0 shows no text.
     */
    protected static String[] eclipseNames = {"", "Moon eclipse", "Sun eclipse"};
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must be used from one thread
     * at a time; Locale.ENGLISH keeps month and weekday names fixed whatever the device language.
     */
    public static SimpleDateFormat fullDateFormat = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz", Locale.ENGLISH);
    public static SimpleDateFormat dayTimeFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.ENGLISH);
    public static SimpleDateFormat dayTimeZoneFormat = new SimpleDateFormat("dd MMM HH:mm z", Locale.ENGLISH);
    public static SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy.MM", Locale.ENGLISH);
    /**
     * These three lists are replaced, not cleared, by their load methods, so a caller holding the
     * old reference keeps seeing the old rows.
     */
    public static ArrayList<DateSpan> dayEvents = new ArrayList<DateSpan>();
    public static ArrayList<DatePhase> lunarEvents = new ArrayList<DatePhase>();
    public static ArrayList<SavedPoint> nodeEvents = new ArrayList<SavedPoint>();

    // builds a year*100+month key, the month being rounded to the period start
    public static int makeDateKey(int year,int month)
    {
        // fixedMagic keeps its initial value in the code shown, so this branch is taken: months 0
        // to 5 map to 0 and 6 and up map to 6. For example (2015, 7) gives 201506 and (2015, 3)
        // gives 201500.
        if(fixedMagic == 20142017)
        {
            if(month >= 6)
                return year*100+6;
            return year*100;
        }
        else if(year == 2012 && month == 11)
        {
            return 2013*100+2;
        }
        else if(month >= 3)
        {
            if(month < 6)
                month = 5;
            else if(month < 9)
                month = 8;
            else if(month < 12)
                month = 11;
            else month = 0;
            return year*100+month;
        }
        return (year)*100+2;
    }
    /**
     * Reloads nodeEvents from table ndates. Each row becomes a SavedPoint built from its d1 time
     * and sign, and rows are taken in the order the database returns them, since no ORDER BY is
     * given.
     */
    public static void loadNodeEvents(Context context)
    {

        Cursor c;
            // Every acquire here is paired with the release below; the manager must have been
            // initialized, which onCreate does before any event load.
            SQLiteDatabase db = DatabaseManager.getInstance().acquire();
            nodeEvents = new ArrayList<SavedPoint>();
            c = db.query("ndates",null, null, null, null, null, null);
            if (c.moveToFirst()) {

                // Column indexes are looked up once, before the loop, and reused for every row.
                int d1 = c.getColumnIndex("d1");
                int sg = c.getColumnIndex("sign");

                do {
                    SavedPoint dd = null;
                    dd = new SavedPoint(c.getLong(d1),c.getInt(sg));
                    nodeEvents.add(dd);
                } while (c.moveToNext());
            }
            // The cursor is closed before the database is released, so release does not run while
            // a cursor on it is still open.
            c.close();
            DatabaseManager.getInstance().release();
    }

    /**
     * Reloads lunarEvents from table ldates. Each row becomes a DatePhase from d1, phase and
     * eclipse, with 0 passed as the fourth value.
     */
    public static void loadLunarEvents(Context context)
    {

        Cursor c;
        SQLiteDatabase db = DatabaseManager.getInstance().acquire();
        lunarEvents = new ArrayList<DatePhase>();
        c = db.query("ldates",null, null, null, null, null, null);
        if (c.moveToFirst()) {

            int d1 = c.getColumnIndex("d1");
            int ph = c.getColumnIndex("phase");
            int ec = c.getColumnIndex("eclipse");
            do {

                DatePhase dd = null;
                dd = new DatePhase(c.getLong(d1),c.getInt(ph),c.getInt(ec),0);
                lunarEvents.add(dd);
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().release();
    }
    /**
     * Reloads dayEvents from ddates when septenaryEvents is true and from ddates_nonsept
     * otherwise. Each row becomes a DateSpan of d1, d2 and type.
     */
    public static void loadDayEvents(Context context,boolean septenaryEvents)
    {
        Cursor c;
            SQLiteDatabase db = DatabaseManager.getInstance().acquire();
            dayEvents = new ArrayList<DateSpan>();
            String query = septenaryEvents ? "ddates" : "ddates_nonsept";
            c = db.query(query,null, null, null, null, null, null);
            if (c.moveToFirst()) {

                int d1 = c.getColumnIndex("d1");
                int d2 = c.getColumnIndex("d2");
                int tp = c.getColumnIndex("type");
                do {

                    DateSpan dd = null;
                    dd = new DateSpan(c.getLong(d1),c.getLong(d2),c.getInt(tp));
                    dayEvents.add(dd);
                } while (c.moveToNext());
            }
        c.close();
            DatabaseManager.getInstance().release();
    }
    /**
     * Two-pass decode: the first pass only fills outWidth and outHeight without allocating pixels,
     * the sample size is chosen from them, and the second pass decodes the image at that reduced
     * size.
     */
    public static Bitmap decodeSampledBitmap(Resources res,int resId,int reqWidth,int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res,resId, options);

        options.inSampleSize = calculateInSampleSize(options,reqWidth,reqHeight);
        // Must be reset, or the second decode would again return only bounds and no Bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res,resId,options);
    }
    /**
     * Picks the smaller of the rounded height and width ratios, so neither side ends up below its
     * request by more than the rounding. Example: a 2000 wide by 1000 high image with a 500x500
     * request gives round(1000/500)=2 and round(2000/500)=4, so 2. An image already within bounds
     * gives 1. The decoder rounds the value down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if(height > reqHeight || width > reqWidth)
        {
            final int halfHeight = Math.round((float)height / (float)reqHeight);
            final int halfWidth = Math.round((float)width / (float)reqWidth);
            inSampleSize = Math.min(halfHeight,halfWidth);
        }
        return inSampleSize;
    }
    /**
     * Rotates about the centre and returns the new bitmap, recycling the source. A zero angle or a
     * null bitmap comes back as it was, and so does the source when creation fails.
     */
    public static Bitmap rotateBitmap(Bitmap origBitmap,int angle)
    {
        if(angle == 0 || origBitmap == null)
        {
            return origBitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(angle,origBitmap.getWidth()/2f,origBitmap.getHeight()/2f);
        try
        {
            Bitmap newBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), m, true);
            // createBitmap can return the same object when no change is needed; recycling it then
            // would destroy the returned bitmap.
            if(origBitmap == newBitmap)
            {
                return origBitmap;
            }
            origBitmap.recycle();
            return newBitmap;
        }
        catch (Exception e)
        {
            Log.e("VoidMoonApp","BITMAP_ERROR",e);
        }
        return origBitmap;
    }
    /**
     * Returns "" when the query finds no row (queryText signals this with NullPointerException) or
     * when SQLite fails, so callers never have to handle those errors.
     */
    public static String getLocalizedString(Context c,String SID, String tableName)
    {

        String txt = "";
        try {
            txt = queryText(SID,tableName);
        }
        catch(SQLiteException t)
        {
        }
        catch(NullPointerException e)
        {
        }
        return txt;
    }
    public static String getLocalized(Context c,String mSID)
    {
        return getShortLocalized(c, mSID, false);
    }
    /**
     * With small set, text longer than 8 characters is cut to its first 6 plus a dot, so
     * "Capricornus" becomes "Capric."; text of exactly 8 characters is kept whole.
     */
    public static String getShortLocalized(Context c,String mSID,boolean small)
    {
        // Index 0 of AstroTables.tableNames is the table used for general UI strings.
        String nc = getLocalizedString(c,mSID,AstroTables.tableNames[0]);
        if(small && nc !=null && nc.length() > 8)
        {
            String sub = nc.substring(0,6);
            return sub + ".";
        }
        return nc;
    }
    public static String getLocalizedForLang(Context c,String mSID,int lang)
    {
        // Language index 1 always yields "" without a query.
        return lang == 1 ? "" : getLocalizedString(c,mSID,AstroTables.tableNames[lang]);
    }

    /**
     * If currentLangName is noDataFound, the column named by currentLang is selected and matched
     * on Sid; otherwise the column named by currentLangName is selected and matched on Sid___.
     * Column and table names are concatenated into the SQL, while the id goes in as a bound
     * argument.
     */
    private static String queryText(String SID,String tableName)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().acquire();
        Cursor c = db.rawQuery("SELECT " + (noDataFound.equals(VoidMoonApplication.currentLangName) ? VoidMoonApplication.currentLang : VoidMoonApplication.currentLangName) + "  FROM "+tableName+" WHERE " + (noDataFound.equals(VoidMoonApplication.currentLangName) ? "Sid" : "Sid___") + " = ?", new String[]{SID});
        String txt = null;
		if(c.moveToFirst())
			{
				// When several rows match, each overwrites txt, so the last row returned wins.
				do
				{
					txt = c.getString(0);
					txt = unescapeQuotes(txt);
				}
				while(c.moveToNext());
			}
		else
			{
				c.close();
				DatabaseManager.getInstance().release();
				// The cursor is closed and the database released before throwing, and the
				// exception tells getLocalizedString that no row matched.
				throw new NullPointerException();
			}
		c.close();
        DatabaseManager.getInstance().release();
		return txt;
    }
    private static String unescapeQuotes(String q)
    {
        // Turns the escaped forms backslash-quote and backslash-apostrophe back into plain quote
        // characters.
        return q.replace("\\\"","\"").replace("\\'","'");
    }
    /**
     * Falls back to a two-element array of empty strings on any failure, so callers can index 0
     * and 1 without checking.
     */
    public static String[] queryArray(Context c,String mSID,String tableName)
    {
        String[] nstr =  new String[]{"",""};
        try
            {
                nstr = queryArrayRaw(mSID,tableName);
            }
        catch(Exception q)
            {
                nstr =  new String[]{"",""};
            }
        return nstr;
    }
    public static String[] queryArrayForLang(Context c,String mSID,int lang)
    {
        // Language index 1 always yields the two empty strings without a query.
        return lang == 1 ? new String[]{"",""} : queryArray(c, mSID, AstroTables.tableNames[lang]);
    }

    /**
     * Uses the same column and id selection as queryText, but splits the text on the pipe
     * separator and trims each piece, so "a | b|c " gives {"a","b","c"}. With several matching
     * rows, the last one's pieces are returned.
     */
    private static String[] queryArrayRaw(String SID, String tableName)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().acquire();
        Cursor c = db.rawQuery("SELECT " + (noDataFound.equals(VoidMoonApplication.currentLangName) ? VoidMoonApplication.currentLang : VoidMoonApplication.currentLangName) + " FROM " + tableName + " WHERE " + (noDataFound.equals(VoidMoonApplication.currentLangName) ? "Sid" : "Sid___") + " = ?", new String[]{SID});
        String[] txt = null;
        ArrayList<String> nStrings = new ArrayList<String>();
        if(c.moveToFirst())
            {
                do
                {
                    txt = c.getString(0).split(VoidMoonApplication.separatorRegex);
                }
                while(c.moveToNext());
            }
        else
            {
                c.close();
                DatabaseManager.getInstance().release();
                throw new NullPointerException();
            }
        for(int i = 0;i < txt.length;i++)
        {
            nStrings.add(txt[i].trim());
        }
        String[] nnStrings = nStrings.toArray(new String[nStrings.size()]);
        c.close();
        DatabaseManager.getInstance().release();
        return nnStrings;
    }
    /**
     * Reads the object under key "0". It needs files, sizes, times, direction, time and prefix
     * there, and only string values are kept from files. Because the maps are filled in order, a
     * JSONException partway through leaves the entries read so far. If it happens before prefix is
     * read, prefix stays noUrlFound and time stays 0.
     */
    public static DbUpdater.InfoSnapshot parseCacheJson(JSONObject doc)
    {
        HashMap<String,String> files = new HashMap<String,String>();
        HashMap<String,Long> sizes = new HashMap<String,Long>();
        HashMap<String,Long> times = new HashMap<String,Long>();
        ArrayList<String> direction = new ArrayList<String>();
        long time = 0;
        String prefix = VoidMoonApplication.noUrlFound;
        try
        {
            JSONObject innerDoc = doc.getJSONObject("0");
            JSONObject jFiles = innerDoc.getJSONObject("files");
            JSONObject jSizes = innerDoc.getJSONObject("sizes");
            JSONObject jTimes = innerDoc.getJSONObject("times");
            JSONArray jDirection = innerDoc.getJSONArray("direction");
            time = innerDoc.getLong("time");
            prefix = innerDoc.getString("prefix");
            for(Iterator<String> it = jFiles.keys();it.hasNext();)
            {
                String key = it.next();
                Object val = jFiles.get(key);
                if(val instanceof String)
                {
                    files.put(key,(String)val);
                }
            }
            for(Iterator<String> it = jTimes.keys();it.hasNext();)
            {
                String key = it.next();
                // org.json's getLong also accepts numeric strings and throws on anything else,
                // which ends the parse through the catch below.
                Long val = jTimes.getLong(key);
                times.put(key,val);
            }
            for(Iterator<String> it = jSizes.keys();it.hasNext();)
            {
                String key = it.next();
                Long val = jSizes.getLong(key);
                sizes.put(key,val);
            }
            for(int i = 0,n = jDirection.length();i < n;i++)
            {
                direction.add(jDirection.getString(i));
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return new DbUpdater.InfoSnapshot(files,times,direction,sizes,prefix,time);
    }
    /**
     * Each key missing from preferences falls back to a sentinel: noDataFound, noOrigFound,
     * noUrlFound, defaultTime or noVersion. Later code tests those sentinels to decide whether a
     * language was chosen.
     */
    public static void loadLanguagePrefs(Context ctx)
    {
        SharedPreferences pref = getPrefs(ctx);
        currentLangName = pref.getString("LANGUAGESSTORAGED_NAME",noDataFound);
        currentLangOrigName =  pref.getString("LANGUAGESSTORAGED_NAME_ORIG",noOrigFound);
        langUrl = pref.getString("LANGUAGESSTORAGED_URL",noUrlFound);
        langSavedTime = pref.getLong("LANGUAGESSTORAGED_TIME",defaultTime);
        langVersionApp = pref.getLong("LANGUAGESSTORAGED_VERAPP",noVersion);
    }
    /**
     * Clears when a version is stored and it differs from versionOverride, or when forceClear is
     * set. Example: stored 3 clears, stored 4 keeps, and nothing stored (noVersion) keeps. The
     * chosen name is moved to a _TEMP key before the removals, and the database file is deleted.
     */
    public static void clearLanguageCache(Context ctx,boolean forceClear)
    {
        SharedPreferences pref = getPrefs(ctx);
        long version = pref.getLong("LANGUAGESSTORAGED_VERAPP",noVersion);
        if(version != noVersion && version != versionOverride || forceClear)
        {
            SharedPreferences.Editor e = pref.edit();
            if(pref.contains("LANGUAGESSTORAGED_NAME"))
            {
                // Saving the old name under a separate key keeps it after the main key is removed,
                // so the choice can still be found after a reset.
                e.putString("LANGUAGESSTORAGED_NAME_TEMP",pref.getString("LANGUAGESSTORAGED_NAME",languageCodes[0]));
                e.remove("LANGUAGESSTORAGED_NAME");
            }
            if(pref.contains("LANGUAGESSTORAGED_NAME_ORIG"))
            {
                e.remove("LANGUAGESSTORAGED_NAME_ORIG");
            }
            if(pref.contains("LANGUAGESSTORAGED_URL"))
            {
                e.remove("LANGUAGESSTORAGED_URL");
            }
            if(pref.contains("LANGUAGESSTORAGED_TIME"))
            {
                e.remove("LANGUAGESSTORAGED_TIME");
            }
            if(pref.contains("LANGUAGESSTORAGED_VERAPP"))
            {
                e.remove("LANGUAGESSTORAGED_VERAPP");
            }
            // commit writes synchronously, so the keys are gone before loadLanguagePrefs reads
            // them in onCreate.
            e.commit();
			// dbPath must already be set, as onCreate does earlier; before that it holds only the
			// bare directory name.
			File dbff = new File(VoidMoonApplication.dbPath + VoidMoonApplication.dbFileName);
			if(dbff.exists())
			{
				dbff.delete();
			}
        }
    }
    /**
     * Depth first: children go before the directory itself, because File.delete fails on a
     * directory that is not empty.
     */
    public static void deleteRecursive(File fil)
    {
        if(fil.isDirectory())if(fil.listFiles().length > 0)for (File g : fil.listFiles()) deleteRecursive(g);
        fil.delete();
    }
    /**
     * Deletes everything inside the directory but keeps the directory itself.
     */
    public static void deleteChildren(File fil)
    {
        if(fil.isDirectory())if(fil.listFiles().length > 0)for (File g : fil.listFiles()) deleteRecursive(g);
    }
    /**
     * The first Context passed decides which preferences are cached; every later call returns that
     * same instance.
     */
    public static SharedPreferences getPrefs(Context c)
    {
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs;
    }
    /**
     * Any name that getPackageInfo can resolve counts as installed; only NameNotFoundException
     * yields false.
     */
    public static boolean isPackageInstalled(Context c,String packagename)
    {
        PackageManager pm = c.getPackageManager();
        boolean installed = true;
        try
            {
                pm.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
            }
        catch (PackageManager.NameNotFoundException e)
            {
                installed = false;
            }
        return installed;
    }
    /**
     * True only when the package is installed and its installer name equals installerPackage, so
     * it is false until onCreate has set that value.
     */
    public static boolean isInstalledFromStore(PackageManager pm,String packagename)
    {
        boolean installed = false,isGooglePlay = false;
        try
            {
                pm.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
                installed = true;
            }
        catch (PackageManager.NameNotFoundException e)
            {
                installed = false;
            }
        if(installed)
            isGooglePlay = installerPackage.equals(pm.getInstallerPackageName(packagename));
        return installed && isGooglePlay;
    }


    // formats degrees as d° mm' ss.ss"; ewns 0 appends E/W, 1 appends N/S
    public static String formatCoordinate(double val,int ewns)
    {
        double local = Math.abs(val);
        long deg = (long)local;
        double frac = local - deg;
        long mins = (long)(frac*60);
        // The remainder after whole minutes is turned into seconds, then multiplied by 100, cut to
        // a long and divided by 100.0, so 12.3456 seconds becomes 12.34.
        double sec = (long)((frac - (double)mins/60)*3600*100)/100.0;
        String s = "";
        if(ewns == 0) s = val >= 0 ? "E" : "W";
        if(ewns == 1) s = s + (val >= 0 ? "N" : "S");
        return Long.toString(deg) + "° " + (mins < 10 ? "0" : "") + Long.toString(mins) + "' " + (sec < 10 ? "0" : "") + Double.toString(sec) + "\"" + " " + s;
    }
    /**
     * ACRA is set up here instead of in onCreate so that crashes during onCreate are also
     * reported.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        initAcra();
    }
    /**
     * True only on API 21 and 22.
     */
    public static final boolean isLollipop = Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Month names come from the device's default locale at startup.
        monthNames = getMonthNames();
        Log.d("VoidMoonApp", "onCreate()");
        // appContext must be set before loadLangMap and loadInfoJson, because readRawResource
        // reads through it.
        appContext = getApplicationContext();
        languageMap = loadLangMap();
        infoData = parseInfo(loadInfoJson());
        boldTypeface = Typeface.createFromAsset(appContext.getAssets(), "SegoeWP-Semibold.ttf");
        symbolTypeface = Typeface.createFromAsset(appContext.getAssets(), "Astro_1.ttf");
        filesDir = appContext.getFilesDir();
        // Both paths are siblings of the files directory under the app data directory;
        // clearLanguageCache, called below, depends on dbPath.
        dbPath = filesDir.getParentFile().getPath() + dbDirName;
        tempPath = filesDir.getParentFile().getPath() + tempDirName;
        installerPackage = new String(AstroTables.installerBytes, Charset.forName("UTF-8"));
        keyOne = new String(AstroTables.keyOneBytes, Charset.forName("UTF-8"));
        keyThree = new String(AstroTables.keyThreeBytes, Charset.forName("UTF-8"));
        keyTwo = new String(AstroTables.keyTwoBytes, Charset.forName("UTF-8"));
        // Caches the preferences before loadRewardCounter and the language steps read them.
        getPrefs(appContext);
        loadRewardCounter();
        // Must come before initLanguage, whose event loads acquire the database.
        DatabaseManager.init(appContext);
        getTracker();
        loadCurrentLang(appContext);
        // The cache is cleared before the language preferences are read, so removed keys load as
        // their sentinels.
        clearLanguageCache(appContext,false);
        loadLanguagePrefs(appContext);
        try {
            // Events are loaded only if a language name is stored. Any failure, such as a missing
            // table, forces a full cache clear so the next start begins without a chosen language.
            if(!noDataFound.equals(VoidMoonApplication.currentLangName)) {
                initLanguage(appContext, false);
                Log.d("VoidMoonApp", VoidMoonApplication.getLocalized(appContext, "app_alias"));
            }
        }
        catch(Exception e) {
            VoidMoonApplication.clearLanguageCache(appContext,true);
        }

    }
    private void initAcra()
    {
        // Reports are sent as JSON with version, device, custom data, stack trace and logcat
        // fields, and the toast plugin shows the sendemail string resource.
        final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        builder.setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.JSON)
                .setReportContent(ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,ReportField.ANDROID_VERSION,ReportField.PHONE_MODEL,ReportField.CUSTOM_DATA, ReportField.STACK_TRACE,ReportField.LOGCAT);
        builder.getPluginConfigurationBuilder(ToastConfigurationBuilder.class).setResText(R.string.sendemail);
        ACRA.init(this, builder);
    }
    /**
     * Gives the diagonal in inches from pixel sizes and densityDpi. Example: 1080x1920 at 480 dpi
     * gives 2.25 and 4.0, and sqrt(5.0625+16) is about 4.59. With noset true the value is only
     * returned; otherwise it is also stored in screenDiagonal, which defaults to 4.0.
     */
    public static double computeScreenDiagonal(final Activity act,boolean noset)
    {
        final DisplayMetrics meter = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(meter);
        int mWidthPixels = meter.widthPixels;
        int mHeightPixels = meter.heightPixels;
        // получаем dpi
        double dpi = meter.densityDpi;
        double result = Math.sqrt(Math.pow(mWidthPixels/dpi,2)+Math.pow(mHeightPixels/dpi,2));
        if(noset) return result;
        else screenDiagonal = result;
        return result;
    }

    /**
     * Lines are joined without their line breaks, which is harmless for the JSON resources read
     * here. On a read error "" is returned, and the reader is closed in every case.
     */
    public static String readRawResource(int resId)
    {
        InputStream is = appContext.getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try
        {
            String line;
            while((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return "";
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch(IOException e)
            {
            }
        }
        return sb.toString();
    }
    public static String loadInfoJsonText()
    {
        return readRawResource(R.raw.info_json);
    }
    public static String loadLangsJsonText()
    {
        return readRawResource(R.raw.langs_json);
    }
    // language names keyed by code in the "xx_YY__" form
    public static HashMap<String, String> loadLangMap()
    {
        HashMap<String,String> map = new HashMap<String,String>();
        try
        {
            JSONObject doc = new JSONObject(loadLangsJsonText());
            for(Iterator<String> it = doc.keys();it.hasNext();)
            {
                String key = it.next();
                String val = doc.getString(key);
                map.put(key.replace("-","_") + "__",val);
            }
            return map;
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            map.clear();
            return map;
        }
    }
    /**
     * An unparsable resource becomes an empty object; parseCacheJson then fails at key "0" and
     * returns its defaults.
     */
    public static JSONObject loadInfoJson()
    {
        String txt = loadInfoJsonText();
        try
        {
            return new JSONObject(txt);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return new JSONObject();
        }
    }
    public static DbUpdater.InfoSnapshot parseInfo(JSONObject doc)
    {
        return parseCacheJson(doc);
    }

    public static Context appContext;
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    public static String packageName = "ru.ps.locations";
    public static int locationLoaderId = 54321;
    public static String cnExtra = "cnEXTRA";
    public static String tznExtra = "tznEXTRA";
    public static String tztExtra = "tztEXTRA";
    private int savedLangIndex = 0;
	public static double screenDiagonal = 4.0;
    public static float fontScale = 0.18f;
    public static Typeface boldTypeface,symbolTypeface;
    public static boolean percentsLoaded = false;
    /**
     * Both hold bare directory names until onCreate prefixes them with the app data directory.
     */
    public static String dbPath = dbDirName,tempPath = tempDirName;
    /**
     * Indexes 0 and 1 start at -1, while 2 and 3 hold now minus and plus 12 hours (43,200,000 ms)
     * taken when the class loads.
     */
    public static long[] timeStamps = new long[]{-1L,-1L,System.currentTimeMillis()-1000*60*60*12,System.currentTimeMillis()+1000*60*60*12};
    // set before AstroTables, whose language rows are made from it
    public static final String[] languageCodes = new String[]{"en__","es__","fr__","de__","ar__","pt__","ru__","zh_CN__","zh_TW__","da__","ja__","it__","nl__","fi__","sv__"};
    /**
     * Filled by the static block below with column 1 of each AstroTables.languages row.
     */
    public static String[] langNames = new String[AstroTables.languages.length];
    static
            {
                for(int i = 0;i < AstroTables.languages.length;i++) langNames[i] = AstroTables.languages[i][1];
            }

    public static final double goldenRatio = (1+Math.sqrt(5))/2;
    /**
     * Equals 1/goldenRatio, about 0.618, since phi squared is phi plus 1.
     */
    public static final double goldenRatioInverse = goldenRatio - 1;
    private static String[] localMonthNames = new DateFormatSymbols(Locale.getDefault()).getMonths();
	public static String[] monthNames;
    /**
     * ARGB colors; the secondary array matches the primary except that indexes 3 and 4 are
     * swapped.
     */
    public static final int[] colorsPrimary = new int[]{0xffaaaaaa,0xff00a0b1,0xffff1d77,0xffe1b700,0xffffffff,0xffaaaaaa};
    public static final int[] colorsSecondary = new int[]{0xffaaaaaa,0xff00a0b1,0xffff1d77,0xffffffff,0xffe1b700,0xffaaaaaa};
    public static final String[] allLanguageCodes = new String[]{"en__","es__","fr__","de__","ar__","pt__","ru__","zh_CN__","zh_TW__","da__","ja__","it__","nl__","fi__","sv__","ga__","no__","is__","ko__","tr__","hu__","pl__","ms__","th__","kk__","sk__","cs__","ca__","el__","yi__","be__","az__","hr__","bg__","gl__","lt__","sl__","lv__","et__","eu__","mt__","cy__","id__","fa__","si__","jw__","ro__","tl__","uk__","sr__","zu__","af__","sq__","bs__","mn__","ka__","mk__","hy__","hi__","ha__","vi__","my__","uz__","yo__","ig__","km__","lo__"};
    /**
     * Matches whole strings that start with PREFIX_DATA_ and have at least one more character.
     */
    public static Pattern prefixDataPattern = Pattern.compile("^PREFIX_DATA_.+$");
    public static Pattern msgDataPattern = Pattern.compile("^MSG_DATA_.+$");
    private static Random random = new Random();
    public static final String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION","android.permission.GET_ACCOUNTS"};

    /**
     * Maps an angle into [0, 360) for inputs from -360 upward; 725 gives 5 and -30 gives 330. A
     * single 360 is added, so -400 gives -40.
     */
    public static double normalizeDegrees(double angle,boolean toPositive)
    {
        if(angle >= 360.0)
        {
            angle %= 360.0;
        }
        if(angle < 0.0) angle += 360.0;
        return angle;
    }

    public static int getAppIconResId()
    {
        return R.drawable.icon;
    }
    /**
     * Passes a null theme on API 21 and above, and uses the one-argument form before that.
     */
    @SuppressLint("NewApi")
    public static Drawable getDrawableCompat(Context ctx,int resId)
    {
        final Resources res = ctx.getResources();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? res.getDrawable(resId,null) : res.getDrawable(resId);
    }
    /**
     * Reads the septenary-planets preference, using the current static value as the default, and
     * keeps the result. Day events always reload; lunar and node events reload only when noEvents
     * is false.
     */
    public static void initLanguage(Context ctx,boolean noEvents) {
        SharedPreferences preferences = getPrefs(ctx);
        showOnlySeptenaryPlanets = preferences.getBoolean("showjustseptenerplanets", showOnlySeptenaryPlanets);
        loadDayEvents(ctx,showOnlySeptenaryPlanets);
        if(!noEvents)
        {
            loadLunarEvents(ctx);
            loadNodeEvents(ctx);
        }
    }
    public static boolean isBaseLanguage(String lang)
    {
        return Arrays.asList(languageCodes).contains(lang);
    }
    /**
     * With isacr set, every base code is returned. Otherwise "en__" alone gives just itself,
     * another base code gives all base codes, and any other code is paired with "en__"; for
     * example "ko__" gives {"en__","ko__"}.
     */
    public static String[] getLanguageChoices(String lang,boolean isacr)
    {
        if(isacr) return languageCodes;
        if(languageCodes[0].equals(lang)) return new String[]{lang};
        else if(Arrays.asList(languageCodes).contains(lang)) return languageCodes;
        return new String[]{languageCodes[0],lang};
    }

    /**
     * The SIM country is preferred, and the network country is used only on non-CDMA phones. Each
     * must be exactly two letters and is lowercased with Locale.US. Null comes back when neither
     * applies or on any exception.
     */
    public static String getCountryCode(Context c) {
        try {
            final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        return null;
    }
    /**
     * Blocks selection in two ways by API level. Before 11 the context menu is emptied as it is
     * built; from 11 onward the action mode callback returns false from onCreateActionMode, which
     * stops the selection mode from starting.
     */
    @SuppressLint("NewApi")
    public static void disableTextSelection(EditText et) 
    {
        et.setLongClickable(false);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                et.setTextIsSelectable(false);
        }
        catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT < 11) {
                et.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                        menu.clear();
                    }
                });
        }
        else {
                et
                        .setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                            @Override
                            public boolean onActionItemClicked(
                                    ActionMode mode, MenuItem item) {
                                return false;
                            }

                            @Override
                            public boolean onCreateActionMode(
                                    ActionMode mode, Menu menu) {
                                return false;
                            }

                            @Override
                            public void onDestroyActionMode(
                                    ActionMode mode) {

                            }

                            @Override
                            public boolean onPrepareActionMode(
                                    ActionMode mode, Menu menu) {
                                return false;
                            }
                        });
        }
    }

    /**
     * With usecurlang_reboot true, the device locale's language code is used, such as "de";
     * otherwise column 1 of the stored AstroTables.languages row is used. The index defaults to 0.
     */
    private void loadCurrentLang(Context ctx) {
        SharedPreferences preferences = getPrefs(ctx);

        useCurrentLang = preferences.getBoolean("usecurlang_reboot", useCurrentLang);
        savedLangIndex = preferences.getInt("usecurlang_reboot_value", savedLangIndex);
        if(useCurrentLang) currentLang = Locale.getDefault().getLanguage();
        else
            currentLang = AstroTables.languages[savedLangIndex][1];
    }
    /**
     * Queued hits are sent every 1800 seconds (30 minutes), and exceptions, advertising ID and
     * activity screens are tracked automatically.
     */
    private void initAnalytics()
    {
        // Tracking
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(R.xml.global_tracker);

        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        tracker.enableAdvertisingIdCollection(true);
    }
    /**
     * Synchronized so that concurrent first calls build only one tracker.
     */
    public synchronized Tracker getTracker()
    {
        if(tracker == null)
            {
                initAnalytics();
            }
        return tracker;
    }

    /**
     * Starts the service unless it is already running, or always when force is set. Lang and url
     * are attached only when non-null, while the timestamp and error flag are always sent.
     */
    public static void startSfgService(Context c,String lang,String url,long timestamp,boolean force,boolean error)
    {
        if(!isServiceRunning(c, SFG.class) || force)
            {
                Intent smint = new Intent(c,SFG.class);
                smint.addCategory("SFGstringVoidMoon");
                if(lang != null) smint.putExtra("FORSFGLANGNAME",lang);
                if(url != null) smint.putExtra("FORSFGFILENAME",url);
                smint.putExtra("FORSFGTIMENAME", timestamp);
                smint.putExtra("FORSERRORXZ", error);
                c.startService(smint);
            }
    }
    /**
     * Returns whether the service was already running, so true means no new start request was
     * sent.
     */
    public static boolean startGoogleService(Context c)
    {
        boolean result = isServiceRunning(c, SGoogle.class);
        if(!result)
            {
                Intent smint = new Intent(c,SGoogle.class);
                smint.addCategory("SFGstringVoidMoonGoogle");
                c.startService(smint);
            }
        return result;
    }
    public static void stopServiceOf(Context c,Class<?> cl)
    {
        if(isServiceRunning(c,cl))
            {
                Intent smint = new Intent(c,cl);
                c.stopService(smint);
            }
    }
    public static void stopGoogleService(Context c)
    {
        if(isServiceRunning(c, SGoogle.class))
            {
                Intent smint = new Intent(c,SGoogle.class);
                smint.addCategory("SFGstringVoidMoonGoogle");
                c.stopService(smint);
            }
    }

    /**
     * Matches by class name among running services; since Android 8, getRunningServices lists only
     * the caller's own services.
     */
    public static boolean isServiceRunning(Context c, Class<?> cl)
    {
        final String className = cl.getName();
        final ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (className.equals(service.service.getClassName())) return true;
            }
        return false;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context c,boolean toast)
    {
        boolean isAirplane = false;
        // The setting moved from Settings.System to Settings.Global in API 17; both are read with
        // a default of 0, meaning off.
        if(Build.VERSION.SDK_INT < 17) isAirplane = Settings.System.getInt(c.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        else isAirplane = Settings.Global.getInt(c.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        if(isAirplane)
            {
                if(toast) Toast.makeText(c,R.string.empty,Toast.LENGTH_LONG).show();
            }
        return isAirplane;
    }

    //get back intent
    @SuppressLint("NewApi")
    public static Intent getReturnIntent(Context mc,boolean onresume)
    {
        Intent result = null;
        if(onresume)
            {
                result = new Intent(mc, ASummary.class);
                result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        else
            {
                final ActivityManager am = (ActivityManager) mc.getSystemService(Context.ACTIVITY_SERVICE);
                result = new Intent();
                boolean success = false;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        final List<ActivityManager.AppTask> tasks = am.getAppTasks();
                        for (ActivityManager.AppTask task : tasks)
                            {
                                result = task.getTaskInfo().baseIntent;
                                // setFlags replaces every flag on the base intent with NEW_TASK
                                // alone, which allows starting it from a non-activity context.
                                result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                success = true;
                                break;
                            }
                    }
                else {
                    // Before API 21 the recent task list is scanned and there is no break, so the
                    // last matching entry for this package is used.
                    final List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(1024, 0);
                    final String callingActivity = mc.getPackageName();
                    if (!recentTasks.isEmpty()) {
                        int n = recentTasks.size();
                        for (int i = 0; i < n; i++) {
                            final ActivityManager.RecentTaskInfo task_info = recentTasks.get(i);
                            if (task_info.baseIntent.getComponent().getPackageName().equals(callingActivity)) {
                                result = task_info.baseIntent;
                                result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                success = true;
                            }
                        }
                    }
                }
                if(!success) // no tasks
                    {
                        result = new Intent(mc, ASummary.class);
                        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
            }
        return result;
    }
    /**
     * Copies the arguments in order into a new ArrayList; with no arguments the list is empty.
     */
    public static <T> ArrayList<T> listOf(T... arr)
    {
        ArrayList<T> list = new ArrayList<T>();
        for(T element : arr)
        {
            list.add(element);
        }
        return list;
    }
	 /**
	  * Opens a chooser for a plain-text send to the feedback address, with a fixed subject and a
	  * localized chooser title.
	  */
	 public static void sendFeedbackEmail(Context mc)
    {
        Intent emintent = new Intent(android.content.Intent.ACTION_SEND);
        emintent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"feedback@app.example"});
        emintent.putExtra(Intent.EXTRA_SUBJECT, "Void Moon");
        emintent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        emintent.setType("text/plain");
        mc.startActivity(Intent.createChooser(emintent, VoidMoonApplication.getLocalized(mc, "sendemailmsg")));
    }
	/**
	 * The dialog has one neutral button, labeled with the platform's yes string, which opens the
	 * store listing.
	 */
	public static void showWriteDialog(final Activity c)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        AlertDialog dialog = builder.create();
        dialog.setTitle(VoidMoonApplication.getLocalized(c,"app_name"));
        dialog.setMessage(VoidMoonApplication.getLocalized(c,"plwrite"));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, c.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openVoidMoonApp(c);
                }
        });
        dialog.show();
    }
	protected static void openRadixApp(Context context) {
        openStoreListing(context, "ru.ps.radix");
    }

    protected static void openVoidMoonApp(Context context) {
        openStoreListing(context, "ru.ps.vm");
    }

	public static void openSelfInStore(Context context) {
        openVoidMoonApp(context);
    }

    /**
     * Tries the market URI first and falls back to the web store URL. Only when both fail to
     * resolve does it toast the localized failure text.
     */
    protected static void openStoreListing(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        if (tryStartActivity(context, intent)) return;
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        if (!tryStartActivity(context, intent)) {
            Toast.makeText(context, getLocalized(context, "Couldntopenandinstall"), Toast.LENGTH_SHORT).show();
        }
    }
	/**
	 * Open launches the other app's store listing, and never stores false under the show flag.
	 * Later keeps the flag true and stores an absolute time for the next showing, which callers
	 * compare against the clock. It relies on the cached prefs.
	 */
	public static void showHoroscopeDialog(final Activity c)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setMessage(getLocalized(c, "HoroscopeExplain"))
                    .setPositiveButton(getLocalized(c, "open"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            openRadixApp(c);
                        }
                    })
                    .setNegativeButton(getLocalized(c, "never"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SharedPreferences.Editor e = prefs.edit();
                            e.putBoolean("show_message_20161206a_horoscope", false);
                            e.commit();
                        }
                    })
                    .setNeutralButton(getLocalized(c, "later"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences.Editor e = prefs.edit();
                            // Locale.ENGLISH makes the weekday name match the English literals
                            // below whatever the device language.
                            String title = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(System.currentTimeMillis());
                            // Delays by weekday: Saturday and Friday 1 day, Thursday 2 days, every
                            // other day 3. Traced: Thursday starts at 3 days, stays 3 after the
                            // Friday check, then becomes 2. Showings land on Saturday or Sunday,
                            // or on Wednesday to Saturday for the 3-day days.
                            long delay = "Saturday".equals(title) ? 1000 * 60 * 60 * 24 : 1000 * 60 * 60 * 24 * 3;
                            delay = !"Friday".equals(title) ? delay : 1000 * 60 * 60 * 24;
                            delay = "Thursday".equals(title) ? 1000 * 60 * 60 * 24 * 2 : delay;
                            e.putLong("show_message_time_20161206a_horoscope", System.currentTimeMillis() + delay);
                            e.putBoolean("show_message_20161206a_horoscope", true);
                            e.commit();
                        }
                    })
            .show();
        }

    /**
     * Works like showHoroscopeDialog with its own preference keys, but open goes to this app's
     * store listing.
     */
    public static void showRateDialog(final Activity c)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(getLocalized(c, "pleaserateusnew2016"))
                .setPositiveButton(getLocalized(c,"open"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            openSelfInStore(c);
                        }
                })
                .setNegativeButton(getLocalized(c,"never"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("show_message_20161206", false);
                        e.commit();
                    }
                })
                .setNeutralButton(getLocalized(c, "later"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences.Editor e = prefs.edit();
                        String title = new SimpleDateFormat("EEEE",Locale.ENGLISH).format(System.currentTimeMillis());
                        long delay = "Saturday".equals(title) ? 1000 * 60 * 60 * 24 : 1000 * 60 * 60 * 24 * 3;
                        delay = !"Friday".equals(title) ? delay : 1000 * 60 * 60 * 24;
                        delay = "Thursday".equals(title) ? 1000 * 60 * 60 * 24 * 2 : delay;
                        e.putLong("show_message_time_20161206", System.currentTimeMillis() + delay);
                        e.putBoolean("show_message_20161206", true);
                        e.commit();
                    }
                })
            .show();

    }

    /**
     * Only a missing handler is caught and turned into false; any other exception from
     * startActivity still propagates.
     */
    public static  boolean tryStartActivity(Context context, Intent intent)
        {
            try
            {
                context.startActivity(intent);
                return true;
            }
            catch (ActivityNotFoundException ex)
            {
                return false;
            }
        }

    /**
     * Value is an alpha from 0 (transparent) to 255 (opaque); API 16 and above use setImageAlpha.
     */
    @SuppressLint("NewApi")
    public static void setImageOpacity(ImageView img,int value)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) img.setImageAlpha(value);
        else img.setAlpha(value);
    }
    /**
     * Code points above the basic plane give a two-char surrogate pair, so the string length is
     * then 2.
     */
    public static String codePointToString(int codePoint)
        {
            char[] surrogates = Character.toChars(codePoint);
            return new String(surrogates);
        }
    /**
     * getMonths returns 13 entries for the Gregorian calendar, the last one empty.
     */
    public static String[] getMonthNames()
        {
            return new DateFormatSymbols(Locale.getDefault()).getMonths();
        }

    /**
     * The LocationManager is cached on the first call. A provider whose check throws counts as
     * disabled, and the result is true if either GPS or network is enabled.
     */
    public static boolean isLocationEnabled(Context c,boolean toast)
    {

        if(locationManager == null) locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        boolean result = network_enabled || gps_enabled;
        if(!result)
            {
                if(toast) Toast.makeText(c,R.string.empty,Toast.LENGTH_LONG).show();
            }
        return result;
    }
    public static void decrementRewardCounter()
        {
            rewardedVideoCounter-= 1;
            saveRewardCounter();
        }
        public static void incrementRewardCounter()
        {
            rewardedVideoCounter+= 1;
            saveRewardCounter();
        }
        /**
         * Negative counts are never written, so stored values stay zero or above.
         */
        public static void saveRewardCounter()
            {

                if(rewardedVideoCounter < 0) return;
                SharedPreferences pref = getPrefs(appContext);
                SharedPreferences.Editor e = pref.edit();
                e.putLong("COUNTERREWARDEDVIDEOS", rewardedVideoCounter);
                e.commit();
            }
        /**
         * Spends one credit only when at least one is available and reports whether it did, so
         * through this path the counter never drops below zero.
         */
        public static boolean consumeRewardCredit()
        {
            if(rewardedVideoCounter > 0) {
                decrementRewardCounter();
                return true;
            }
            return false;
        }
        /**
         * Defaults to 0 when nothing is stored; appContext must already be set, as onCreate does
         * before calling this.
         */
        public static void loadRewardCounter()
            {
                SharedPreferences pref = getPrefs(appContext);

                rewardedVideoCounter = pref.getLong("COUNTERREWARDEDVIDEOS",0);
            }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public static Spanned toSpanned(String html)
        {
            // Flag 0 is the legacy HTML mode on API 24 and above, matching the older one-argument
            // method.
            if(Build.VERSION.SDK_INT >= 24) return Html.fromHtml(html,0);
            else return Html.fromHtml(html);
        }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static int[] getTimePickerValues(TimePicker picker)
    {
        // Returns {hour, minute}, with hour from 0 to 23. API 22 and below use the older getters,
        // and getHour and getMinute exist from API 23.
        if(Build.VERSION.SDK_INT <= 22) return new int[]{picker.getCurrentHour(),picker.getCurrentMinute()};
        return new int[]{picker.getHour(),picker.getMinute()};
    }
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setTimePickerValues(TimePicker picker,int hour,int minute)
    {
        if(Build.VERSION.SDK_INT <= 22)
        {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
        else
        {
            picker.setHour(hour);
            picker.setMinute(minute);
        }
    }

    /**
     * Indexes 0 to 19 give "1" to "20", 20 and 21 give "21#1" and "21#2", and from 22 the index
     * itself is shown, so 22 gives "22".
     */
    public static String getPeriodLabel(int index)
    {
        if(index < 20) return Integer.toString(index+1);
        else if(index == 20) return "21#1";
        else if(index == 21) return "21#2";
        else return Integer.toString(index);
    }
	/**
	 * The range is half-open, excluding timeRange[0] and including timeRange[1], and timeRange
	 * must hold at least two values. The first value in range wins, and null or empty input gives
	 * -1.
	 */
	public static int findIndexInRange(long[] values,long[] timeRange)
    {
        if(values == null || values.length == 0) return -1;
        for(int i = 0; i < values.length; i++)
        {
            if(values[i] > timeRange[0] && values[i] <= timeRange[1]) return i;
        }
        // With no value in range, -1 is returned.
        return -1;
    }

    /**
     * Returns the drawable id and an opaque ARGB color as a pair.
     */
    public static int[] getNotificationIconAndColor()
    {
        return new int[]{R.drawable.iiicon,0xff3d8371};
    }

    /**
     * Reports true only when the fixed package is installed and its installer matches
     * installerPackage.
     */
    @Override
    public boolean checkPackage(PackageManager pm)
    {
        Log.d("VoidMoonApp", "Mira is the best!");
        return isInstalledFromStore(pm, "ru.ps.vm");
    }
}
