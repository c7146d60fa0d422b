/*
 * Serves as the common base for the app's screens. It loads preferences, counts screen openings
 * and reports screen views. Once the window has been laid out, it measures the usable area, passes
 * it to the subclass through onSizeChanged, loads a random background image off the main thread
 * and can lay out and request a native ad bar. onCreate must run loadPreferences before anything
 * that reads prefs. The geometry work happens in a one-shot pre-draw listener attached in onCreate
 * and again in onResume, because onPause releases the background bitmap and the next measure pass
 * reloads it.
 */
package ru.ps.voidmoon;

import ru.ps.vm.AlertBox;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Random;

import ru.ps.calc.Renderer;

/**
 * Subclasses supply the size and alpha-animation hooks. The PackageChecker contract is met by
 * delegating to the application object, which must itself implement PackageChecker or the cast in
 * checkPackage fails.
 */
public abstract class BaseActivity extends Activity implements PackageChecker
{
    private FirebaseAnalytics firebaseAnalytics;

    public SharedPreferences prefs;
    public LinearLayout rootLayout;
    public ImageView backgroundView;

    public Random random = new Random();
    public Bitmap backgroundBitmap = null;
    /**
     * Overwritten on each background load with a random index from 0 to 12, then copied to
     * VoidMoonApplication.lastBackground on release.
     */
    public int backgroundIndex = R.drawable.bg1;
    /**
     * True while a pre-draw listener is registered but has not yet run, so onResume does not
     * register a second one.
     */
    private boolean awaitingMeasure = false;

    /**
     * ARGB colour read from prefs, defaulting to opaque black, and reapplied to rootLayout on
     * every resume.
     */
    public int rootBackgroundColor = 0;

    private boolean useAlphaAnim = false;

    protected abstract void onSizeChanged(int w, int h);

    protected abstract void startAlphaAnim();
    protected abstract void stopAlphaAnim();

    protected int[] offsets = new int[] { 0, 0 };

    /**
     * Height of the ad bar in dp, converted once in onCreate to barHeightPx; every layout and
     * background size subtracts barHeightPx from the screen height.
     */
    protected int barHeightDp = 80;
    protected int barHeightPx = 0;

    /**
     * When true the native ad is always appended below the content; otherwise updateAdLayout picks
     * top or bottom at random.
     */
    protected boolean adPinnedBottom = false;

    protected Handler handler = new Handler();

    protected InterstitialAd interstitialAd;
    protected boolean interstitialShown = false;

    protected View nativeAdView;
    private VRelativeLayout adContainer;

    private boolean resumed = false;

    /**
     * Persisted total of screen openings across launches, incremented once per onCreate.
     */
    private long openedScreensCount = 0;

    // common fields

    private int screenWidth;
    private int screenHeight;

    private Renderer renderer;

    /**
     * Display modes read from prefs in loadPreferences and pushed into the renderer on every
     * getRenderer call.
     */
    protected int sunDegreeBase = 0;
    protected int diskPosBase = 0;
    protected int hemisphereBase = 0;
    protected int refractionBase = 1;

    /**
     * Kept between 0.25 and 1.0 by clampScale before each size change is reported.
     */
    protected float scaleFactor = 1.0f;

    /**
     * Selects text mode (default font, localized strings) versus symbol mode (symbol font, raw
     * code-point strings) for getFont and localize.
     */
    protected boolean useText = false;
    protected boolean useSubText = false;
    protected boolean useBatch = true;

    // common fields

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Converts dp to px and rounds up by adding 1 before truncation, e.g. density 2.0 gives 80
        // * 2.0 + 1 = 161. When isAdsEnabled() is false the bar takes no space and barHeightPx is
        // 0.
        this.barHeightPx = isAdsEnabled() ? (int)(this.barHeightDp * getResources().getDisplayMetrics().density + 1.0f) : 0;

        interstitialShown = false;

        prepareDefaults();

        super.onCreate(savedInstanceState);

        // Must precede incrementOpenCount, the tracker setup and any listener, because they read
        // prefs or fields filled here.
        this.loadPreferences();

        incrementOpenCount();

        rootLayout = (LinearLayout) findViewById(R.id.root);

        if(rootLayout != null)
        {
            // The ad container is added before the background colour and layout are applied, so it
            // becomes part of the first FrameLayout child from the start.
            addAdContainer(rootLayout);

            rootLayout.setBackgroundColor(rootBackgroundColor);

            prepareLayout();
        }

        backgroundView = (ImageView) findViewById(R.id.background);

        adManager = new AlertBox(null);

        // Finishes the activity when the application's package check fails; the null argument is
        // ignored because checkPackage fetches its own PackageManager.
        this.checkPackage(null);

        initTracker();

        // Geometry is not known yet, so measuring is deferred to the first pre-draw pass.
        attachPreDrawListener();

        checkAboutScreen();
    }

    private void prepareDefaults()
    {

    }

    private void prepareLayout()
    {

    }

    private Tracker tracker;

    /**
     * Must run before onResume, since sendScreenView uses the tracker without a null check.
     */
    private void initTracker()
    {
        VoidMoonApplication application = (VoidMoonApplication) getApplication();

        tracker = application.getTracker();
    }

    private boolean isAdsEnabled()
    {
        return false;
    }

    private void sendScreenView()
    {
        // The fully qualified class name is used, so each subclass is reported as a separate
        // screen.
        tracker.setScreenName("" + this.getClass().getName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Only the first FrameLayout child of the root receives the container; it fills that frame and
     * starts hidden. If no such child exists, adContainer stays null and the pulse calls do
     * nothing.
     */
    private void addAdContainer(LinearLayout l)
    {
        for(int i = 0; i < l.getChildCount(); i++)
        {
            View child = l.getChildAt(i);

            if(child instanceof FrameLayout)
            {
                FrameLayout f = (FrameLayout)child;

                adContainer = new VRelativeLayout(this);

                adContainer.setVisibility(View.GONE);

                f.addView(adContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                return;
            }
        }
    }

    /**
     * Reads, increments and writes back synchronously with commit, so the stored count is updated
     * before the screen continues; for example, a stored 41 becomes 42.
     */
    private void incrementOpenCount()
    {
        this.openedScreensCount = this.prefs.getLong("countopenedscreens_2016_03_06", 0);
        this.openedScreensCount++;

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("countopenedscreens_2016_03_06", this.openedScreensCount);
        editor.commit();

    }

    private void checkAboutScreen()
    {
        if(this instanceof AAboutDescr)return;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private AlertBox adManager;

    /**
     * Half the time, chosen at random, it tries the interstitial; otherwise it hands off to
     * adManager. The interstitial is shown only once per activity instance unless probably is
     * true, and only if it has finished loading.
     */
    public void showInterstitial(boolean probably)
    {
        // The languages and video screens never show an interstitial.
        if(this instanceof ALanguages)return;
        if(this instanceof AVideo)return;

        if(random.nextBoolean())
        {
            if((!interstitialShown) || (probably))
            {
                try
                {
                    if (interstitialAd != null && interstitialAd.isLoaded())
                    {
                        // Marked as shown before calling show(), so an exception thrown by show()
                        // still counts as a display.
                        interstitialShown = true;
                        interstitialAd.show();
                    }
                }
                catch (Exception e)
                {
                    // just skip
                }
            }
        }
        else
        {
            adManager.showNothing(this, prefs, VoidMoonApplication.keyTwo);
        }
    }

    /**
     * Detaches any previous ad view from its parent before replacing it, so updateAdLayout can
     * attach the new one without a parent conflict. Does nothing when ads are disabled.
     */
    private void inflateNativeAd()
    {
        if (!isAdsEnabled()) return;

        if (nativeAdView != null)
        {
            if (nativeAdView.getParent() != null)
            {
                ViewGroup p = (ViewGroup) (nativeAdView.getParent());

                p.removeView(nativeAdView);

                nativeAdView = null;
            }
        }

        nativeAdView = View.inflate(this, R.layout.inativeads, null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        resumed = false;

        // If stopping the animation or the pulse throws, the alpha animation is switched off in
        // prefs, so measureAndLayout will not start it on later screens.
        try
        {
            stopAlphaAnim();
            pauseAdContainer();
        }
        catch (Exception e)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("USEALPHAANIM", false);
            editor.commit();
        }

        // The bitmap is freed on every pause; the pre-draw listener attached again in onResume
        // reloads a new one.
        releaseBackground();
    }

    /**
     * Pulses only a container that is attached to a view hierarchy.
     */
    private void pauseAdContainer()
    {
        if (adContainer != null)
        {
            if (adContainer.getParent() != null)
            {
                adContainer.stopPulse();
            }
        }
    }

    private void resumeAdContainer()
    {
        if (adContainer != null)
        {
            if (adContainer.getParent() != null)
            {
                adContainer.startPulse();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        sendScreenView();

        resumed = true;

        // onCreate already registered a listener that has not fired yet, so a second one is
        // skipped; after a pause the flag is false and a fresh measure pass is scheduled.
        if (!awaitingMeasure)
        {
            attachPreDrawListener();
        }

        if (rootLayout != null)
        {
            rootLayout.setBackgroundColor(rootBackgroundColor);
        }
    }

    /**
     * Decodes a randomly chosen background on a new thread, sized to the given area, and posts it
     * to backgroundView on the UI thread. Any decode error or out-of-memory clears the view, shows
     * a localized error toast (except on the languages screen) and stores showbgimages as false,
     * which turns backgrounds off from the next loadPreferences on.
     */
    private void loadBackground(final int width, final int height)
    {
        final Activity activity = this;

        try
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    // Locking on the BitmapFactory class lets only one such load decode at a time,
                    // even when loads are started from several screens.
                    synchronized (BitmapFactory.class)
                    {
                        backgroundIndex = random.nextInt(13);

                        boolean shouldFail = false;

                        try
                        {
                            if (backgroundView != null)
                            {
                                backgroundBitmap = VoidMoonApplication.decodeSampledBitmap(BaseActivity.this.getResources(), AstroTables.getBackgroundResource(backgroundIndex), width, height);

                                int orientation = BaseActivity.this.getResources().getConfiguration().orientation;

                                switch (orientation)
                                {
                                    // The landscape case rotates the decoded bitmap by 90 degrees;
                                    // other orientations keep the decoded bitmap as is.
                                    case Configuration.ORIENTATION_LANDSCAPE:
                                    {
                                        backgroundBitmap = VoidMoonApplication.rotateBitmap(backgroundBitmap, 90);

                                        break;
                                    }
                                }

                                if (backgroundView != null)
                                {
                                    BaseActivity.this.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            try
                                            {
                                                backgroundView.setImageBitmap(backgroundBitmap);
                                            }
                                            catch (Exception e)
                                            {
                                                // just skip
                                            }
                                        }
                                    });
                                }

                            }
                        }
                        catch (OutOfMemoryError e)
                        {
                            shouldFail = true;
                        }
                        catch (Exception e)
                        {
                            shouldFail = true;
                        }

                        if (shouldFail)
                        {
                            BaseActivity.this.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        if (backgroundView != null)
                                        {
                                            backgroundView.setImageBitmap(null);
                                        }

                                        if (activity != null)
                                        {
                                            if (!(activity instanceof ALanguages))
                                            {
                                                Toast.makeText(activity, VoidMoonApplication.getLocalized(activity, "ErrorBackground"), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("showbgimages", false);
                                        editor.commit();
                                    }
                                    catch (Exception e)
                                    {
                                        // just skip
                                    }
                                }
                            });
                        }
                    }
                }
            });

            t.start();
        }
        catch (Exception e)
        {
            // just skip
        }
    }

    /**
     * Posts releaseBackground to the UI thread, because it touches backgroundView and may be
     * called from another thread.
     */
    public void releaseBackgroundOnUiThread()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                releaseBackground();
            }
        });
    }

    /**
     * The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap. The
     * last chosen index is kept in VoidMoonApplication.lastBackground.
     */
    private void releaseBackground()
    {
        try
        {
            if (backgroundView != null)
            {
                backgroundView.setImageBitmap(null);
            }

            if (backgroundBitmap != null)
            {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }

            VoidMoonApplication.lastBackground = backgroundIndex;
        }
        catch (Exception e)
        {
            // just skip
        }
    }

    // internal geometry listener
    private Window window;
    private View decorView;
    private View contentView;

    /**
     * Registers a listener that runs measureAndLayout once, just before the next draw, when the
     * content view's real size is known. It is registered only when rootLayout exists, so screens
     * without it never get onSizeChanged.
     */
    private void attachPreDrawListener()
    {
        window = getWindow();
        decorView = window.getDecorView();
        contentView = decorView.findViewById(android.R.id.content);

        if (rootLayout != null)
        {
            ViewTreeObserver vto = contentView.getViewTreeObserver();

            if (vto.isAlive())
            {
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        try
                        {
                            measureAndLayout();
                        }
                        finally
                        {
                            // Removed in finally so the listener fires exactly once, even if
                            // measureAndLayout throws; returning true lets the frame draw.
                            contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });
            }

            awaitingMeasure = true;
        }
    }

    /**
     * Computes the usable size, reports it to the subclass minus the ad bar, starts the background
     * load, lays out ads and, except on the video screen, starts the alpha animation if prefs
     * allow it.
     */
    protected void measureAndLayout()
    {
        Rect r = new Rect();

        window.getDecorView().getWindowVisibleDisplayFrame(r);

        // Subtracts the visible frame's left and top offsets. For example, a 1080x1920 decor view
        // with a 63 px status bar (r.top = 63) gives 1080x1857.
        screenWidth = window.getDecorView().getWidth() - r.left;
        screenHeight = window.getDecorView().getHeight() - r.top;

        awaitingMeasure = false;

        clampScale();

        onSizeChanged(screenWidth, screenHeight - barHeightPx);

        if (VoidMoonApplication.showAds)
        {
            // Backgrounds are loaded only when showAds, which mirrors the showbgimages pref, is
            // true.
            loadBackground(screenWidth, screenHeight - barHeightPx);
        }

        this.updateAdLayout();

        if (!(this instanceof AVideo))
        {
            useAlphaAnim = this.prefs.getBoolean("USEALPHAANIM", true);

            if (useAlphaAnim)
            {
                try
                {
                    startAlphaAnim();
                    resumeAdContainer();
                }
                catch (Exception e)
                {
                    // A failure starting the animation or the pulse disables the alpha animation
                    // in prefs, so it is not tried again.
                    SharedPreferences.Editor editor = this.prefs.edit();
                    editor.putBoolean("USEALPHAANIM", false);
                    editor.commit();
                }
            }
        }
    }

    private void clampScale()
    {
        if (scaleFactor < 0.25f)
        {
            scaleFactor = 0.25f;
        }

        if (scaleFactor > 1.0f)
        {
            scaleFactor = 1.0f;
        }
    }

    /**
     * Sizes the first content child to the screen height minus the bar, fixes the root to full
     * screen and inserts the ad view at the bottom or at index 0. It does this only when ads are
     * enabled and the ad view is not yet attached. A native ad request follows whenever an ad view
     * exists.
     */
    protected void updateAdLayout()
    {
        inflateNativeAd();

        if(isAdsEnabled())
        if ((rootLayout != null) && (rootLayout.getChildCount() > 0))
        {
            // resize top

            if (nativeAdView != null)
            {
                if (nativeAdView.getParent() == null)
                {
                    ViewGroup.LayoutParams l = ((ViewGroup) (rootLayout.getChildAt(0))).getLayoutParams();

                    l.height = screenHeight - barHeightPx;

                    rootLayout.getLayoutParams().width = screenWidth;
                    rootLayout.getLayoutParams().height = screenHeight;

                    // Unless pinned, the bottom and top positions are each chosen with even odds.
                    if(random.nextBoolean() || adPinnedBottom)
                    {
                        rootLayout.addView(nativeAdView, new LinearLayout.LayoutParams(screenWidth, barHeightPx));
                    }
                    else
                    {
                        rootLayout.addView(nativeAdView, 0, new LinearLayout.LayoutParams(screenWidth, barHeightPx));
                    }
                }
            }

        }

        if(nativeAdView != null)
        {
            requestNativeAds(true, true);
        }
    }

    // data

    protected void loadPreferences()
    {
        prefs = VoidMoonApplication.getPrefs(this);

        // Defaults to opaque black when no colour has been saved.
        rootBackgroundColor = prefs.getInt("rootbackgroundcolorambil", 0xFF000000);

        // Uses the current static value as the default, so an absent pref leaves it unchanged.
        VoidMoonApplication.showAds = prefs.getBoolean("showbgimages", VoidMoonApplication.showAds);

        sunDegreeBase = prefs.getInt("SUNDEGBASE", 0);
        diskPosBase = prefs.getInt("DISKPOSBASE", 0);
        hemisphereBase = prefs.getInt("HEMISPHEREBASE", 0);
        refractionBase = prefs.getInt("REFRACTIONBASE", 1);

        useText = prefs.getBoolean("USETEXT", false);
        useSubText = prefs.getBoolean("USESUBTEXT", false);
        useBatch = prefs.getBoolean("USEBATCH", true);

        // The first run derives a scale from the screen diagonal and stores it; later runs reuse
        // the stored value. For example, a diagonal of 5.0 gives 4 / 5 = 0.8, and a diagonal of
        // 3.0 gives 1.33, capped to 1.0. The result is never below VoidMoonApplication.fontScale.
        if (prefs.contains("SCALEFACTOR"))
        {
            scaleFactor = prefs.getFloat("SCALEFACTOR", scaleFactor);
        }
        else
        {
            VoidMoonApplication.computeScreenDiagonal(this, false);

            scaleFactor = (float)(4.0 / VoidMoonApplication.screenDiagonal);

            if (scaleFactor < VoidMoonApplication.fontScale)
            {
                scaleFactor = VoidMoonApplication.fontScale;
            }

            if (scaleFactor > 1.0f)
            {
                scaleFactor = 1.0f;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("SCALEFACTOR", scaleFactor);
            editor.commit();
        }
    }

    public int getScreenWidth()
    {
        return this.screenWidth;
    }

    public int getScreenHeight()
    {
        return this.screenHeight;
    }

    /**
     * Frees the current bitmap and decodes a new random one, using the size from the last measure
     * pass; before the first measure these sizes are 0.
     */
    protected void reloadBackground()
    {
        releaseBackground();

        if (VoidMoonApplication.showAds)
        {
            loadBackground(getScreenWidth(), getScreenHeight() - barHeightPx);
        }
    }

    /**
     * Safe to call from any thread because the toast is posted to the UI thread.
     */
    protected void showToast(final String text)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("ABase", "onNewIntent()");

        super.onNewIntent(intent);
    }

    /**
     * Creates the renderer lazily and reapplies the stored modes on every call, so pref changes
     * made since the last call take effect.
     */
    protected Renderer getRenderer()
    {
        if(this.renderer == null) createRenderer();

        renderer.setAyanamsaMode(this.sunDegreeBase);
        renderer.setCenterMode(this.diskPosBase);
        renderer.setApparentMode(this.refractionBase);

        return this.renderer;
    }

    protected void createRenderer()
    {
        this.renderer = new Renderer(true);
    }

    protected void openScreen()
    {
        NewsLoader.openHelp(this, getClass());
    }

    /**
     * Pairs with localize: text mode uses the default typeface for localized strings, and symbol
     * mode uses the symbol typeface for code-point strings.
     */
    protected Typeface getFont()
    {
        if(this.useText) return this.getDefaultFont();
        else return this.getCustomFont();
    }

    protected Typeface getDefaultFont()
    {
        return Typeface.DEFAULT;
    }

    protected Typeface getCustomFont()
    {
        return VoidMoonApplication.symbolTypeface;
    }

    protected String localize(String englishVersion, int codePoint)
    {
        return localize(englishVersion, VoidMoonApplication.codePointToString(codePoint), false);
    }

    protected String localize(String englishVersion, String customValue)
    {
        return localize(englishVersion, customValue, false);
    }

    protected String localize(String englishVersion, int codePoint, boolean useSub)
    {
        return localize(englishVersion, VoidMoonApplication.codePointToString(codePoint), useSub);
    }

    /**
     * In text mode it returns the short localized form, with the sub-variant chosen when either
     * useSub or useSubText is true. Otherwise it returns customValue unchanged and ignores
     * englishVersion.
     */
    protected String localize(String englishVersion, String customValue, boolean useSub)
    {
        if(this.useText)
        {
            return VoidMoonApplication.getShortLocalized(this, englishVersion, useSub ? useSub : this.useSubText);
        }
        else
        {
            return customValue;
        }
    }

    @Override
    public boolean checkPackage(PackageManager p)
    {
        PackageManager pm = getPackageManager();

        boolean check = ((PackageChecker)getApplication()).checkPackage(pm);

        if(!check)
        {
            this.finish();

            return false;
        }

        return true;
    }

    // ads

    private boolean adReady = true;

    /**
     * Binds the install ad's assets to the view. With video content it shows the media view and
     * leaves adReady false until the video ends. Without video it shows the first static image and
     * sets adReady at once.
     */
    private void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView)
    {
        adView.setBackgroundColor(Color.BLACK);

        VideoController vc = nativeAppInstallAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks()
        {
            @Override
            public void onVideoEnd()
            {
                adReady = true;

                super.onVideoEnd();
            }
        });

        // Find the views in your layout
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        // Bind the title view to the content string
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        // Bind the body view to the content string
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        // Bind the call to action button to the contents of the button string
        ((TextView) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        // Bind the icon image to the drawable
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
        ImageView imageView = (ImageView) adView.findViewById(R.id.appinstall_image);

        if(vc.hasVideoContent())
        {
            adView.setMediaView(mediaView);

            mediaView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            adView.setImageView(imageView);

            mediaView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            imageView.setImageDrawable(nativeAppInstallAd.getImages().get(0).getDrawable());

            adReady = true;
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * A content ad has no video path, so it is marked ready immediately; a missing logo hides the
     * logo view while keeping its space.
     */
    private void populateContentAd(NativeContentAd nativeContentAd, NativeContentAdView adView)
    {
        adView.setBackgroundColor(Color.BLACK);

        adReady = true;

        // Find the views in your layout
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        // Bind the title view to the content string
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        // Bind the body view to the content string
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        // Bind the call to action button to the contents of the button string
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        // Bind the advertiser string to the advertiser textview
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());
        // Bind the image to the image view.
        List<NativeAd.Image> images = nativeContentAd.getImages();

        // Leaves the image view empty when the ad supplies no images.
        if (images.size() > 0)
        {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Get the logo asset from NativeContentAd and bind to the logo view

        NativeAd.Image logo = nativeContentAd.getLogo();

        if (logo == null)
        {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        }
        else
        {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Builds a loader for the chosen formats, muting any video at start. Each loaded ad replaces
     * whatever is in fl_adplaceholder. adReady is false while a request is in flight.
     */
    private void requestNativeAds(final boolean showAppInstalls, final boolean showContentAds)
    {
        // At least one format is required; otherwise the request is refused with a toast.
        if (!showAppInstalls && !showContentAds)
        {
            Toast.makeText(this, "At least one ad format must be checked to request an ad.", Toast.LENGTH_SHORT).show();
            return;
        }

        adReady = false;

        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");

        if (showAppInstalls)
        {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener()
            {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad)
                {
                    // Show the app install ad.
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                    NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater().inflate(R.layout.iad_app_install, null);

                    populateAppInstallAd(ad, adView);

                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });
        }

        if (showContentAds)
        {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener()
            {
                @Override
                public void onContentAdLoaded(NativeContentAd ad)
                {
                    // Show the content ad.
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                    NativeContentAdView adView = (NativeContentAdView) getLayoutInflater().inflate(R.layout.iad_content, null);

                    populateContentAd(ad, adView);

                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });
        }

        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // On failure it retries after 3000 ms on a new thread, with the same formats, as
                // long as an ad view still exists; an interrupt during the wait cancels the retry.
                adReady = true;

                if (BaseActivity.this.nativeAdView != null)
                {
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(3000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();

                                return;
                            }

                            requestNativeAds(showAppInstalls, showContentAds);
                        }
                    });

                    t.start();
                }
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
