/*
 * Runs a rewarded ad through TellalinRewardedVideoAdapter in the order AdMob calls it, as a demo.
 * watchToEnd holds that order, and the adapter test reuses it to check the callbacks.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.TellalinAdActivityTest;

/**
 * Example: a rewarded ad through the AdMob adapter, as AdMob calls it (initialize, loadRewardedAd,
 * showAd), from the ad server stand-in; the shown video plays to its end. Prints every callback.
 * Run: mvn -q test -Dtest=RewardedExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedExample {

    @Test
    public void run() throws Exception {
        AdMobHost host = new AdMobHost();
        try {
            watchToEnd(host, new TellalinRewardedVideoAdapter());
        } finally {
            host.server.stop();
        }
    }

    /**
     * AdMob's calls for the screen "rewarded", then 31 seconds of the shown 30 second video.
     */
    static ActivityController<TellalinAdActivity> watchToEnd(AdMobHost host, TellalinRewardedVideoAdapter adapter) throws Exception {
        String parameter = AdMobHost.parameter("rewarded");
        adapter.initialize(host.activity, host.initCallback(), AdMobHost.configs(parameter));
        adapter.loadRewardedAd(host.adConfig(parameter), host.loadCallback());
        // The show has to wait for onSuccess, because a show with nothing cached fails.
        host.await("onSuccess");
        adapter.showAd(host.activity);
        ActivityController<TellalinAdActivity> shown = host.openShownAd(30000);
        // Playing 31000 ms of a 30000 ms video goes past its end, and that is what brings the
        // reward, the completion and the close.
        TellalinAdActivityTest.play(31000);
        host.await("onAdClosed");
        // The controller is returned so the caller can check the shown activity, for instance that
        // it is finishing.
        return shown;
    }
}
