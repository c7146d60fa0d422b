/*
 * Lets the user pick a language, downloads its data and hands the choice back to the caller.
 * onCreate reads stored settings through loadSettings and builds a DownloadAdapter over
 * languageList. onResume installs a list listener and a download listener in the AppState
 * singleton, and onPause clears them. The list listener passes a received or built-in InfoSnapshot
 * to applyList, which refills languageList in place and calls startLoad, which may begin a
 * download. The download listener drives the progress views, and after a successful download or a
 * pick through onValue the screen reports a language change and finishes. A persisted low-memory
 * flag forces lighter settings and puts a confirm dialog before any download.
 */
package ru.ps.voidmoon;

import static ru.ps.voidmoon.VoidMoonApplication.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import ru.ps.voidmoon.DbUpdater.InfoSnapshot;

/**
 * Screen for picking and downloading a language. It registers two AppState listeners: listCallback for
 * the list fetch and downloadCallback for a single download. The user's choice arrives through onValue.
 */
public class ALanguages extends BaseActivity implements View.OnClickListener, Listener {

    /**
     * Built by getLanguageChoices for the current language and low-memory mode. loadSettings fills
     * it before onCreate creates the adapter, and the download listener rebuilds it after a
     * download.
     */
    private String[] languageChoices;
    private LinearLayout root;
    /**
     * Launch mode read from the langStartedFromMain extra, and it stays 0 when that extra is
     * absent. ALaunch passes 1 when no language is set yet. onResume, reportLanguageChange and
     * openSummaryOrReportChange all branch on it.
     */
    private int status = 0;
    /**
     * Language name at creation; compared with currentLangName to decide whether a FORCERESTART
     * result is set.
     */
    private String currentTempLang;
    /**
     * Handed to the adapter in onCreate. applyList clears and refills its order, strings,
     * timestamps and sizes instead of replacing the object, then notifies the adapter.
     */
    public InfoSnapshot languageList = new InfoSnapshot();
    private VView bck, site, interrupt;
    private ListView languages;
    private DownloadAdapter langAdapter;
    /**
     * True only when loadSettings found a stored LANGUAGESSTORAGED_NAME. startLoad then checks the
     * listed entry against sURL and sTime before downloading.
     */
    private boolean usecurlang;
    /**
     * The language key and the URL and timestamp of the stored download, all replaced by
     * loadSettings from preferences.
     */
    private String currentName = languageCodes[0];
    private String sURL = noUrlFound;
    private long sTime = defaultTime;
    private VRelativeLayout loading;
    private VView percents;
    private ProgressBar pb;
    /**
     * Copy of the ALREADYERRORXZ preference taken in onCreate. It is passed to the adapter and to
     * getLanguageChoices, and it makes startLoad ask before downloading.
     */
    private boolean lowMemory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before anything on this screen can change currentLangName.
        currentTempLang = currentLangName;
        Intent intent = getIntent();
        if (intent.hasExtra(langStartedFromMain))
            status = intent.getIntExtra(langStartedFromMain, 0);
        // Android requires the no-title feature to be requested before setContentView adds
        // content, otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alanguages);
        super.onCreate(savedInstanceState);
        // This flag is written by the download listener's onOutOfMemory. Once it is set, every later
        // start runs in low-memory mode with the lighter settings forced below.
        lowMemory = prefs.getBoolean("ALREADYERRORXZ", false);
        if (lowMemory) {
            showAds = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("USEALPHAANIM", false);
            editor.putBoolean("showbgimages", false);
            editor.putBoolean("USEINDIA", true);
            editor.commit();
        }
        root = (LinearLayout)findViewById(R.id.llmain);
        loading = (VRelativeLayout)findViewById(R.id.pbdownloadpw);
        bck = (VView)findViewById(R.id.btnbck);
        site = (VView)findViewById(R.id.btnsite);
        interrupt = (VView)findViewById(R.id.btninterruptdl);
        percents = (VView)findViewById(R.id.pbtext);
        bck.setTextColor(Color.WHITE);
        interrupt.setTextColor(Color.WHITE);
        percents.setTextColor(Color.WHITE);
        site.setTextColor(Color.WHITE);
        bck.setTypeface(symbolTypeface);
        interrupt.setTypeface(symbolTypeface);
        site.setTypeface(symbolTypeface);
        pb = (ProgressBar)findViewById(R.id.pbdownload);
        languages = new ListView(this);
        root.addView(languages);
        // Must run before the adapter is built, because the adapter receives languageChoices,
        // which loadSettings sets.
        loadSettings();

        langAdapter = new DownloadAdapter(this, languageList, languageChoices, this, lowMemory, scaleFactor);
        languages.setAdapter(langAdapter);
        languages.setOnItemClickListener(langAdapter);

        bck.setOnClickListener(this);
        interrupt.setOnClickListener(this);
        site.setOnClickListener(this);
        // Hidden until the download listener reports a start or progress.
        percents.setVisibility(View.GONE);
    }

    /**
     * Resolves the language key in this order: the stored LANGUAGESSTORAGED_NAME, then the _TEMP
     * key, then a key built from a locale language. The built key turns hyphens into underscores
     * and appends two underscores, so zh-CN becomes zh_CN__ and en becomes en__. A key that is not
     * in allLanguageCodes falls back to languageCodes[0].
     */
    private void loadSettings() {
        SharedPreferences prefs = getPrefs(this);
        String pName = prefs.getString("LANGUAGESSTORAGED_NAME", noDataFound);
        String pURL = prefs.getString("LANGUAGESSTORAGED_URL", noUrlFound);
        long pTime = prefs.getLong("LANGUAGESSTORAGED_TIME", defaultTime);
        if (noDataFound.equals(pName)) {
            if (prefs.contains("LANGUAGESSTORAGED_NAME_TEMP")) {
                pName = prefs.getString("LANGUAGESSTORAGED_NAME_TEMP", languageCodes[0]);
            } else {
                String curlang = Locale.getDefault().getLanguage();
                // While this key exists the app's currentLang replaces the device locale, and its
                // forms zhCN and zhTW get the hyphen that the key format below expects.
                if (prefs.contains("usecurlang_reboot_value")) {
                    curlang = currentLang;
                    if ("zhCN".equals(curlang)) curlang = "zh-CN";
                    else
                    if ("zhTW".equals(curlang)) curlang = "zh-TW";
                }
                pName = curlang.replace("-", "_") + "__";
                if (!Arrays.asList(allLanguageCodes).contains(pName)) {
                    pName = languageCodes[0];
                }
            }
            // False on both fallback paths; true only when a name was stored.
            usecurlang = false;
        } else {
            usecurlang = true;
        }
        currentName = pName;
        sURL = pURL;
        sTime = pTime;
        languageChoices = getLanguageChoices(currentName, lowMemory);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState state = AppState.getInstance();
        // Both listeners are dropped here and registered again in onResume by registerListListener and
        // registerDownloadListener.
        state.listCallback = (null);
        state.downloadCallback = (null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A screen opened with a nonzero status closes as soon as a language is set, and onDestroy
        // then routes onward through openSummaryOrReportChange.
        if (!noDataFound.equals(currentLangName) && (status != 0)) {
            finish();
            return;
        }

        // Marks the active language as installed, but only when it is a known code.
        if (Arrays.asList(allLanguageCodes).contains(currentLangName)) {
            langAdapter.setInstalled(getLanguageChoices(currentLangName, lowMemory));
        }

        // Both listeners are installed on every resume. registerListListener may also start a
        // fetch, or a download through applyList, right away.
        registerListListener();
        registerDownloadListener();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either opens ASummary for a finished first run or sets the FORCERESTART result.
        openSummaryOrReportChange();
    }

    private void registerListListener() {
        AppState state = AppState.getInstance();

        // Listener for the list fetch. Its callbacks never show the progress views. The list is
        // hidden during onStart and onProgress and shown again by onDownload, onList, onError and
        // onOutOfMemory.
        state.listCallback = (new Callback(){
            @Override
            public void onDownload(final String lang, String url, long time) {
                Log.d("ALanguages", "onResult()");
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        interrupt.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                        percents.setVisibility(View.GONE);
                        percents.setTextOpt(true, "");
                        pb.setProgress(0);
                        languages.setVisibility(View.VISIBLE);
                    }
                });
            }
            @Override
            public void onProgress(String lang, long progress, int max) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        interrupt.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                        percents.setVisibility(View.GONE);
                        percents.setTextOpt(true, "");
                        pb.setProgress(0);
                        languages.setVisibility(View.GONE);
                    }
                });
            }
            @Override
            public void onStart() {
                Log.d("ALanguages", "onStart()");
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        interrupt.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                        percents.setVisibility(View.GONE);
                        percents.setTextOpt(true, "");
                        pb.setProgress(0);
                        languages.setVisibility(View.GONE);
                    }
                });
            }
            @Override
            public boolean onList(final InfoSnapshot item) {
                AppState.getInstance().config = (item);
                Log.d("ALanguages", "onList()");
                InfoSnapshot itd = item;
                // infoData wins unless the received list has a strictly higher version. For
                // example, a received 5 against a built-in 5 uses infoData, while a received 6 is
                // used.
                if (itd.version <= infoData.version) {
                    itd = infoData;
                }
                // Only this path passes force true. The return value tells the caller whether
                // startLoad went ahead.
                boolean applied = applyList(itd, true);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        interrupt.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                        percents.setVisibility(View.GONE);
                        percents.setTextOpt(true, "");
                        pb.setProgress(0);
                        languages.setVisibility(View.VISIBLE);
                    }
                });
                return applied;
            }
            @Override
            public void onError(String error) {
                Log.d("ALanguages", "onError()");
                if (AppState.getInstance().config == null) {
                    applyList(infoData, false);
                } else {
                    applyList(AppState.getInstance().config, false);
                }
                langAdapter.setUseDialog(true);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        languages.setVisibility(View.VISIBLE);
                    }
                });
            }
            @Override
            public void onWarning(String error) {
                Log.d("ALanguages", "onWarning()");
            }
            @Override
            public void onOutOfMemory(String message) {
                Log.d("ALanguages", "onBadXZ()");
                if (AppState.getInstance().config == null) {
                    applyList(infoData, false);
                } else {
                    applyList(AppState.getInstance().config, false);
                }
                langAdapter.setUseDialog(true);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        languages.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // When the list was loaded earlier, the cached config or infoData is applied at once
        // without force, which can still start a download through startLoad.
        if (!languageListLoaded) {
            // The null arguments start the list fetch; results arrive at listCallback.
            startSfgService(this, null, null, 0, false, false);
        } else {
            if (AppState.getInstance().config == null) {
                applyList(infoData, false);
            } else {
                applyList(AppState.getInstance().config, false);
            }
        }
    }

    /**
     * Both alpha-animation hooks have empty bodies, so they do nothing on this screen.
     */
    @Override
    protected void startAlphaAnim() {
    }

    @Override
    protected void stopAlphaAnim() {
    }

    /**
     * Decides whether to download, starts the download when it may, and returns that decision.
     * currentName, and currentLangOrigName when usecurlang is set, must be keys in
     * languageList.timestamps, because unboxing a missing Long throws NullPointerException.
     */
    protected boolean startLoad(boolean force) {
        boolean valid = true;
        String url = languageList.strings.get(currentName);
        long time = languageList.timestamps.get(currentName);
        String key = currentName;
        // With a stored language, the listed entry for currentLangOrigName is checked against the
        // stored URL and time, while the download key stays currentName.
        boolean removed = usecurlang;
        if (removed) {
            url = languageList.strings.get(currentLangOrigName);
            time = languageList.timestamps.get(currentLangOrigName);
            // Same URL and a stored time at least as new means nothing to fetch. Stored 200
            // against listed 150 gives false, while listed 250 leaves the answer to initDone.
            if (url.equals(sURL) && (sTime >= time)) {
                valid = false;
            } else {
                valid = initDone;
            }

        }

        if (valid) {
            // In low-memory mode no download starts here. The user is asked first, and the method
            // returns true without reaching the normal start below.
            if (lowMemory) {
                int num;
                for (num = 0; num < languageCodes.length && !languageCodes[num].equals(key); ++num) {}
                // fall back to the first language when the current one is not listed
                if (num >= languageCodes.length)
                    num = 0;
                // Copied into finals so that the dialog's click listener can use them after this
                // method has returned.
                final String currentLang = languageCodes[num];
                final long loadTime = time;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(ALanguages.this)
                        .setMessage("Not enought memory! You have to download 27 Megabytes to use the application!")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The confirmed download passes force true and the low-memory
                                // flag, and uses a fixed URL instead of the listed one.
                                startSfgService(ALanguages.this, currentLang, "http://files.example/archive/0/sqlite.xz/full-f_en__raw.sqlite", loadTime, true, lowMemory);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                    }
                });
                return valid;
            }
            // Normal path: downloads key from the listed URL with the caller's force flag and low
            // memory off.
            startSfgService(this, key, url, time, force, false);
        }

        return valid;
    }
    /**
     * Returns false and leaves languageList untouched when list is null or its order is empty.
     * Otherwise it copies every part, notifies the adapter and returns what startLoad decides.
     */
    protected boolean applyList(InfoSnapshot list, boolean force) {
        boolean valid = false;
        if (list != null) {
            if ((list.order != null) && (list.order.size() > 0)) {
                // Each part is cleared first, so keys missing from the new list do not survive
                // from an earlier one.
                languageList.order.clear();
                for (int c = 0; c < list.order.size(); ++c) {
                    languageList.order.add(list.order.get(c));
                }

                languageList.strings.clear();
                final Iterator<Map.Entry<String, String>> typeitr = list.strings.entrySet().iterator();
                while (typeitr.hasNext()) {
                    Map.Entry<String, String> spair = typeitr.next();
                    languageList.strings.put(spair.getKey(), (String)spair.getValue());
                }

                languageList.timestamps.clear();
                for (Map.Entry<String, Long> lpair : list.timestamps.entrySet()) {
                    languageList.timestamps.put(lpair.getKey(), (Long)lpair.getValue());
                }

                languageList.sizes.clear();
                for (Map.Entry<String, Long> lpair : list.sizes.entrySet()) {
                    languageList.sizes.put(lpair.getKey(), (Long)lpair.getValue());
                }

                languageList.prefix = list.prefix;
                if (langAdapter != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            langAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // Runs after the copy, because startLoad reads the URLs and timestamps stored just
                // above.
                valid = startLoad(force);
            }
        }

        return valid;
    }
    /**
     * Listener for a single download. onStart and onProgress show the progress views and hide the
     * list, a successful download closes the screen, and errors bring the list back.
     */
    private void registerDownloadListener() {
        AppState state = AppState.getInstance();

        state.downloadCallback = (new Callback(){
            @Override
            public void onProgress(String lang, long loaded, int total) {
                // loaded bytes of total. For example, 5000000 of 20000000 gives 25. A total of 0
                // gives NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                int progress = (int)(((double)loaded / (double)total) * 100);
                // languageMap supplies the display name shown before the percentage.
                final String text = languageMap.get(lang) + "... " + progress + "%";

                runOnUiThread(new Runnable(){
                    public void run() {
                        interrupt.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.VISIBLE);
                        percents.setVisibility(View.VISIBLE);
                        percents.setTextOpt(true, text);
                        pb.setProgress(progress);
                        languages.setVisibility(View.GONE);
                    }
                });
            }
            @Override
            public void onDownload(final String lang, String url, long time) {
                Log.d("ALanguages", "onResult()");
                runOnUiThread(new ToastRunnable(ALanguages.this, languageMap.get(lang)));
                // Refreshed before reportLanguageChange and finish, so the adapter shows the new
                // language as installed.
                languageChoices = getLanguageChoices(lang, lowMemory);
                langAdapter.setInstalled(languageChoices);
                // Sets the FORCERESTART result before the Runnable below calls finish.
                reportLanguageChange();
                // The views are reset and the adapter is refreshed inside this Runnable before
                // finish, so every step runs on the UI thread in that order.
                runOnUiThread(new Runnable(){
                    public void run() {
                        interrupt.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                        percents.setVisibility(View.GONE);
                        percents.setTextOpt(true, "");
                        pb.setProgress(0);
                        langAdapter.notifyDataSetChanged();
                        languages.setVisibility(View.VISIBLE);
                        finish();
                    }
                });
            }
            @Override
            public boolean onList(InfoSnapshot item) {
                // The download listener ignores list results.
                return false;
            }
            @Override
            public void onStart() {
                Log.d("ALanguages", "onStart()");
                runOnUiThread(new Runnable(){
                    public void run() {
                        interrupt.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.VISIBLE);
                        percents.setVisibility(View.VISIBLE);
                        percents.setTextOpt(true, "");
                        pb.setProgress(0);
                        languages.setVisibility(View.GONE);
                    }
                });
            }
            @Override
            public void onError(String error) {
                Log.d("ALanguages", "onError()");
                showListAfterError();
            }

            // Shared by onError and onOutOfMemory to hide the progress views and show the list
            // again.
            private void showListAfterError() {
                runOnUiThread(new Runnable(){
                    public void run() {
                        interrupt.setVisibility(View.GONE);
                        percents.setVisibility(View.GONE);
                        percents.setTextOpt(true, "");
                        loading.setVisibility(View.GONE);
                        pb.setProgress(0);
                        languages.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onWarning(String error) {
                Log.d("ALanguages", "onWarning()");
            }
            @Override
            public void onOutOfMemory(String message) {
                // Writes the same three lighter settings that onCreate forces, so they are already
                // stored before the next start.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ALREADYERRORXZ", true);
                editor.putBoolean("showbgimages", false);
                editor.putBoolean("USEALPHAANIM", false);
                editor.putBoolean("USEINDIA", true);
                editor.commit();
                langAdapter.setUseDialog(true);
                showListAfterError();
                Log.d("ALanguages", "onBadXZ()");
                // The dialog is queued on the UI thread after the state update, the list restore
                // and the background release.
                releaseBackgroundOnUiThread();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showLowMemoryDialog();
                    }
                });
            }
        });
    }

    /**
     * Confirm dialog shown after a download runs out of memory. Accepting passes currentName to
     * the adapter's select, and declining only dismisses it.
     */
    protected void showLowMemoryDialog() {
        new AlertDialog.Builder(this)
        .setMessage("Not enought memory! You have to download 27 Megabytes to use the application!")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                langAdapter.select(currentName);
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .show();
    }

    /**
     * Returns FORCERESTART with RESULT_OK (-1) when the language differs from the one at creation.
     * The first-run launch with a language now set is excluded, because openSummaryOrReportChange opens
     * ASummary instead.
     */
    protected void reportLanguageChange() {
        // For example, status 0, created with en__ and now de__, sets the result, while status 1
        // with a language set does not.
        if (((status != 1) || noDataFound.equals(currentLangName)) && !currentTempLang.equals(currentLangName)) {
            Intent intent = new Intent();
            intent.putExtra("FORCERESTART", 1);
            setResult(RESULT_OK, intent);
        }
    }
    @Override
    public void onClick(View v) {
        // Back closes the screen, the site button calls openScreen, and the interrupt button calls
        // DbUpdater.stopAll.
        switch(v.getId()) {
        case R.id.btnbck:
            finish();
            break;
        case R.id.btnsite:
            openScreen();
            break;
        case R.id.btninterruptdl:
            DbUpdater.stopAll();
            break;
        }
    }
    @Override
    protected void onSizeChanged(int width, int height) {
        float w = (float)width;
        float h = (float)((float)height * Math.pow(goldenRatioInverse, 5));
        bck.setFrame(w * 0.5f, h * 0.5f * scaleFactor, w * scaleFactor, h * scaleFactor);
        site.setFrame(w * 0.5f, h * 0.5f * scaleFactor, w * scaleFactor, h * scaleFactor);
        interrupt.setFrame(w * 0.5f, h * 0.5f * scaleFactor, w * scaleFactor, h * scaleFactor);
        percents.setFrame(w * 0.5f, h * 0.5f * scaleFactor, w * scaleFactor, h * scaleFactor);
        loading.setBounds(0, 0, w, h);
        loading.applyPosition();
        // Button labels are glyphs from symbolTypeface chosen by code point, and the interrupt
        // label joins two of them.
        bck.setTextOpt(true, codePointToString(180));
        site.setTextOpt(true, codePointToString(179));
        interrupt.setTextOpt(true, codePointToString(233) + codePointToString(180));
    }

    @Override
    public void onValue(String language) {
        Log.d("ALanguages", "kick(): " + language);
        SharedPreferences prefs = getPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LANGUAGESSTORAGED_NAME", language);
        editor.commit();
        // Set before reportLanguageChange, which compares it with currentTempLang.
        currentLangName = language;
        reportLanguageChange();
        runOnUiThread(new ToastRunnable(this, languageMap.get(language)));
        // Without an adapter the screen stays open, because finish is only queued here.
        if (langAdapter != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    langAdapter.notifyDataSetChanged();
                    finish();
                }
            });
        }
    }
    /**
     * Runs from onDestroy. A first-run launch (status 1) that now has a language opens ASummary
     * with FLAG_ACTIVITY_CLEAR_TOP. Any other launch sets FORCERESTART when the language changed.
     */
    private void openSummaryOrReportChange() {
        if ((status == 1) && !noDataFound.equals(currentLangName)) {
            Intent intentActivity = new Intent(this, ASummary.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentActivity);
        } else
        if (!currentTempLang.equals(currentLangName)) {
            Intent intent = new Intent();
            intent.putExtra("FORCERESTART", 1);
            setResult(RESULT_OK, intent);
        }
    }
}
