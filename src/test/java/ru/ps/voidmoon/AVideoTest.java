/*
 * Checks the reward counter of the rewarded-video screen across three cases, all on one activity:
 * a click with no placement ready, a click after UnityAds.markReady, and a start followed by an
 * ERROR finish. Only the ready click must raise VoidMoonApplication.rewardedVideoCounter, together
 * with its saved preference and the counter text.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rewarded-video screen: no credit without a video or for a failed one, one credit for a
 * finished one.
 */
@RunWith(RobolectricTestRunner.class)
public class AVideoTest {

    @Test
    public void aFinishedVideoAddsOneCredit() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty installer name for ru.ps.vm is the same licence setup that
        // APlanetHoursTest.start uses.
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        ActivityController<AVideo> controller = Robolectric.buildActivity(AVideo.class).setup();
        AVideo video = controller.get();
        // The counter is static and outlives tests, so the checks are relative to its value here.
        long before = VoidMoonApplication.rewardedVideoCounter;

        video.findViewById(R.id.Button_t).performClick();
        // With no placement ready, the click must leave the counter unchanged.
        assertEquals(before, VoidMoonApplication.rewardedVideoCounter);

        UnityAds.markReady("rewardedVideo");
        video.findViewById(R.id.Button_t).performClick();
        // The credit is counted once in memory, saved under COUNTERREWARDEDVIDEOS and shown in the
        // counter view.
        assertEquals(before + 1, VoidMoonApplication.rewardedVideoCounter);
        assertEquals(before + 1, VoidMoonApplication.getPrefs(app).getLong("COUNTERREWARDEDVIDEOS", -1));
        assertEquals("" + (before + 1), ((TextView) video.findViewById(R.id.Counter_img_t)).getText().toString());

        // a video that fails to play: the ad network reports its start and an error finish
        video.onUnityAdsStart("rewardedVideo");
        video.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.ERROR);
        // The ERROR finish must leave the count at one credit.
        assertEquals(before + 1, VoidMoonApplication.rewardedVideoCounter);
        controller.pause().stop().destroy();
    }
}
