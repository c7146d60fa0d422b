/*
 * Shows a single native express ad. The view is sized 288 by 150 density-independent pixels, added
 * to the amain layout with a red background, and loaded with a default AdRequest.
 */
package ru.ps.voidmoon;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class AMain extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amain);
        RelativeLayout main = (RelativeLayout)findViewById(R.id.amain);
        NativeExpressAdView mAdNativeView = new NativeExpressAdView(this);
        mAdNativeView.setAdSize(new AdSize(288, 150));
        mAdNativeView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        main.addView(mAdNativeView);
        mAdNativeView.setBackgroundColor(0xFFFF0000);
        
        // A plain build adds no targeting or test-device settings.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdNativeView.loadAd(adRequest);
    }

}
