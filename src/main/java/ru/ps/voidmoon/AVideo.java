/*
 * Screen that offers a rewarded video through UnityAds and shows how many rewarded views are
 * available, with header buttons for close, shop and site. onCreate binds the views and
 * initializes UnityAds with this activity as its listener. The listener callbacks, and a
 * one-second poll that runs between onResume and onPause, set videoReady and call updateTexts. A
 * video watched to the end increments the application's reward counter.
 */
package ru.ps.voidmoon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity displays video or offers to create purchase for removing ads.
 */
public class AVideo extends BaseActivity implements View.OnClickListener, IUnityAdsListener {	
	
	protected String logTag = "LOG_ABASE_ADS";
	
    private ScrollView scrollView;
	private VRelativeLayout headerLayout; 	
	private VView siteButton;
	private VView shopButton;
	private VView backButton;
	private TextView aboutText;
	/**
	 * Selects the status text and symbol: set true by the ready callback or the poll, and set
	 * false on error and when a video starts.
	 */
	private boolean videoReady = false;
	private TextView watchButtonText;
	private LinearLayout watchButtonLayout;
	private TextView watchButtonLabel;
	private TextView counterLabel;
	private LinearLayout counterLayout;
	private TextView counterText;
	
	private ReadyPollTask pollTask;
	private Timer pollTimer;	
 	
 	/**
 	 * Slots 0 to 4 are localization keys. Slots 5 and 6 are strings built from code points and
 	 * shown directly as the ready and not-ready symbols.
 	 */
 	private String[] messageKeys = new String[] { "textAboutVideo1", "textAboutVideo2",
 		"videoIsReadyToView", "videoIsStillBeingLoaded",
 		"yourCurrentlyAvailableViews", VoidMoonApplication.codePointToString(172), VoidMoonApplication.codePointToString(180)};
    
 	/**
 	 * Tracks when we need to scroll ScrollView to top.
 	 * It is scrolled only on the first size change; otherwise every onSizeChanged() would scroll back to top.
 	 */
    private boolean scrolledToTop = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		// Reset on every creation, so a recreated screen starts as not ready and scrolls to the
		// top once more.
		videoReady = false;
		scrolledToTop = false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.avideo);
		super.onCreate(savedInstanceState);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
		backButton = (VView) findViewById(R.id.btnbck);
		shopButton = (VView) findViewById(R.id.btnshop);
		siteButton = (VView) findViewById(R.id.btnsite);
		backButton.setTypeface(getFont());
		shopButton.setTypeface(getFont());
		siteButton.setTypeface(getFont());
		backButton.setTextColor(Color.WHITE);
		shopButton.setTextColor(Color.WHITE);
		siteButton.setTextColor(Color.WHITE);
		backButton.setOnClickListener(this);
		shopButton.setOnClickListener(this);
		siteButton.setOnClickListener(this);		
		// layout change:
		aboutText = (TextView) findViewById(R.id.aboutText);
		aboutText.setTextColor(Color.WHITE);
		// The two about texts are joined with nothing between them.
		aboutText.setText(getText(messageKeys[0]) + getText(messageKeys[1]));
		// ordinary button:
		watchButtonLayout = (LinearLayout) findViewById(R.id.Button_wr);
		// The wrapper and its text both start the video, through the same switch case.
		watchButtonLayout.setOnClickListener(this);
		watchButtonText = (TextView) findViewById(R.id.Button_t);
		watchButtonText.setTextColor(Color.WHITE);
		watchButtonText.setOnClickListener(this);
		watchButtonLabel = (TextView) findViewById(R.id.Button_img_t);
		watchButtonLabel.setTextColor(Color.WHITE);
		watchButtonLabel.setTypeface(getCustomFont());
		// counter:
		counterLayout = (LinearLayout) findViewById(R.id.Counter_wr);
		counterText = (TextView) findViewById(R.id.Counter_t);
		counterText.setTextColor(Color.WHITE);
		// Fixed caption; the number itself goes into counterLabel.
		counterText.setText(getText(messageKeys[4]));
		counterLabel = (TextView) findViewById(R.id.Counter_img_t);
		counterLabel.setTextColor(Color.WHITE);
		// videoReady is still false here, so the first texts show the loading state.
		updateTexts();
		// initialize Unity Ads
        initUnityAds();
		
    }
    
    private void initUnityAds() {
        
    	// The fourth argument turns test mode off; callbacks arrive on this activity.
    	UnityAds.initialize(this, VoidMoonApplication.adsAppId, this, false);
		UnityAds.setDebugMode(false);
    }
    
	@Override
	protected void onSizeChanged(final int width, final int height) {		
		final float fW = width, fH = height;
		
		// Three equal thirds. Example: width 900 gives button centres at 150, 450 and 750.
		float partWidth = fW / 3f;	    
		final float partHeight = (float)(fH * Math.pow ( VoidMoonApplication.goldenRatioInverse, 5 ));
	    	
	    headerLayout.setBounds(0, 0, fW, partHeight);
	        	    
		headerLayout.applyPosition();
	
		// for "Close" button:
		final VView.TextSegment closeSegment = new VView.TextSegment(localize("Close", 180), partWidth, partHeight, true, getFont());
		// for "Shop" button:
		final VView.TextSegment shopSegment = new VView.TextSegment(localize("Shop", 271), partWidth, partHeight, true, getFont());
		final VView.TextSegment siteSegment = new VView.TextSegment(localize("SiteHelp", 179), partWidth, partHeight, true, getFont());
		float optimalSize;
		// One fitted size is shared by all three buttons.
		optimalSize = new VView(this).fitTextSegments(useBatch, scaleFactor, new VView.TextSegment[] { closeSegment, shopSegment, siteSegment });
		backButton.setState(0.5f * partWidth, .5f * partHeight, closeSegment.w, closeSegment.h, scaleFactor);
		backButton.setTextWithSize(useBatch, optimalSize, true, closeSegment.t);
		shopButton.setState(1.5f * partWidth, .5f * partHeight, shopSegment.w, shopSegment.h, scaleFactor);
		shopButton.setTextWithSize(useBatch, optimalSize, true, shopSegment.t);
		siteButton.setState(2.5f * partWidth, .5f * partHeight, siteSegment.w, siteSegment.h, scaleFactor);
		siteButton.setTextWithSize(useBatch, optimalSize, true, siteSegment.t);
		// updating counter and button
		updateTexts();
		// Only the first size change scrolls to the top; later ones keep the user's position.
		if ( !scrolledToTop ) {
			scrollView.scrollTo(0, 0);
		}
		scrolledToTop = true;
	
	}
       
    
	public void onClick(View v) {				
		switch (v.getId()) {
        case R.id.Button_wr:
        case R.id.Button_t:
        	
			// The video is shown only when the "rewardedVideo" placement is ready; otherwise a
			// toast reports that it is not loaded yet.
			if (UnityAds.isReady("rewardedVideo")) {
				UnityAds.show(this, "rewardedVideo");
			} else {
				showToast(getText("notLoadedYet"));
			}
            break;
		case R.id.btnbck:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btnshop:
			
			// Opened for a result with request code 10.
			openShop();
			
			break;			
		case R.id.btnsite:
			openScreen();
			break;
		} // switch
	} // onClick
	
	@Override
	public void onUnityAdsError(final UnityAds.UnityAdsError error, final String message) {
		// A UnityAds error marks the video as not ready.
		videoReady = false;
		updateTexts();
	}

	@Override
	public void onUnityAdsFinish(final String zoneId, final UnityAds.FinishState i) {
		// a view counts only when it was watched to the end
		if (UnityAds.FinishState.COMPLETED == i) {
			countRewardedView();
		}
		updateTexts();
	}

	@Override
	public void onUnityAdsReady(final String zoneId) {
		videoReady = true;
		updateTexts();
	}

	@Override
	public void onUnityAdsStart(final String zoneId) {
		// While a video plays the status reads as not ready until the next ready callback or poll.
		videoReady = false;
	}

	private void countRewardedView() {		
        // The counter is application-wide; updateTexts shows the new value.
        VoidMoonApplication.incrementRewardCounter();
        updateTexts();
    }
	
	/**
	 * Updates the button texts and the counter of available views.
	 */
	private void updateTexts() {
        // Only refreshes the texts from videoReady and the reward counter. Any exception is dropped,
        // leaving the previous texts in place.
        try {
            watchButtonText.setText(getStatusText());
            watchButtonLabel.setText(getStatusSymbol());
            // Shows the application-wide counter.
            counterLabel.setText("" + VoidMoonApplication.rewardedVideoCounter);
	    } catch (Exception e) {
	    	// Silently swallow exceptions. 
	    }
	}
	
	private String getStatusSymbol() {
		// The ready and not-ready symbols come straight from messageKeys, without localization.
		return videoReady ? messageKeys[5] : messageKeys[6];
	}
	
    private String getStatusText() {
    	
        return getText(videoReady ? messageKeys[2] : messageKeys[3]);                
   
    }    
    
    private void openShop() {
		// The stored list position, default 0, is passed to the shop screen.
		int indexToSend = prefs.getInt("shownpositioninlist", 0);
		Intent intent = new Intent(this, AShop.class);
		intent.putExtra("shownpositioninlist", indexToSend);		
		startActivityForResult(intent, 10);
	}  
    
    private String getText(final String keyString) {    	
        return VoidMoonApplication.getLocalized(this, keyString);        
    }    
    
    private void startPolling() {
        // A new Timer runs the poll at once and then every 1000 ms; stopPolling cancels it in
        // onPause.
        pollTimer = new Timer();
        pollTask = new ReadyPollTask();
        pollTimer.schedule(pollTask, 0, 1000);
    }
    
    
    @Override
	protected void startAlphaAnim() {
		
	}

	private void stopPolling() {    	
        // Both task and timer are cancelled; the null checks cover a pause before any resume.
        if (pollTask != null) {
            pollTask.cancel();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
        }        
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		stopPolling();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startPolling();		
	}
	
    /**
     * Polls every second whether the rewarded video is ready and refreshes the texts.
     */
    private class ReadyPollTask extends TimerTask {
    	@Override
        public void run() {
            // The TimerTask runs on the timer's own thread, so reading readiness and updating
            // views is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    videoReady = UnityAds.isReady("rewardedVideo");
                    updateTexts();
                }
            });
        }
    }

	@Override
	protected void stopAlphaAnim() {
		
	}
	
}
