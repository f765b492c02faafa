/*
 * Checks TellalinRewardedVideoAdapter through AdMob's calls, against a fresh host and ad server
 * for each test. It covers parameter checks, a load before initialization, no fill, a full watch,
 * a skip followed by failed shows, and the versions. Callbacks land in host.events in order, so
 * comparing the whole list also shows that no extra callback came.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.helper.AdAnalytics;
import app.helper.TestConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.TellalinAdActivityTest;
import manager.AdManager;

@RunWith(RobolectricTestRunner.class)
public class TellalinRewardedVideoAdapterTest {
    private AdMobHost host;
    private final TellalinRewardedVideoAdapter adapter = new TellalinRewardedVideoAdapter();

    @Before
    public void setUp() throws Exception {
        host = new AdMobHost();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void load(String screen) throws Exception {
        // This helper loads without calling initialize, so tests that need the SDK started call
        // initialize themselves.
        adapter.loadRewardedAd(host.adConfig(AdMobHost.parameter(screen)), host.loadCallback());
    }

    @Test
    public void initializeChecksParameters() throws Exception {
        // A JSON object holding only APP_ID fails, while the parameter AdMobHost builds for screen
        // s passes. The failure does not block the next initialize.
        adapter.initialize(host.activity, host.initCallback(), AdMobHost.configs("{\"APP_ID\":\"a\"}"));
        adapter.initialize(host.activity, host.initCallback(), AdMobHost.configs(AdMobHost.parameter("s")));
        assertEquals(List.of("onInitializationFailed(Invalid parameters)", "onInitializationSucceeded"), host.events);
    }

    @Test
    public void loadWithInvalidParametersFails() throws Exception {
        // Text that is not JSON fails with code 0 before loadRewardedAd returns, since no await is
        // used.
        adapter.loadRewardedAd(host.adConfig("not json"), host.loadCallback());
        assertEquals(List.of("onFailure(0, Invalid parameters)"), host.events);
    }

    @Test
    public void loadBeforeInitFailsOnceAndStartsTheSdkForTheNextLoad() throws Exception {
        // Without initialize, this load fails with Init not done but also starts the SDK, and the
        // SDK's caching then fetches the video.
        load("rewarded");
        // the caching that the started SDK runs does not answer the failed load
        for (int i = 0; i < 500 && !host.server.requests.contains("/video.mp4"); i++) {
            Thread.sleep(20);
        }
        // The loop ends when the video is fetched, or after 500 polls of 20 ms, about 10 s. The
        // extra 300 ms and the main looper idle then let any late callback land before the list is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onFailure(0, Init not done)"), host.events);
        // There is still no initialize, yet this load succeeds because the first load started the
        // SDK.
        load("rewarded");
        host.await("onSuccess");
        assertEquals(List.of("onFailure(0, Init not done)", "onSuccess"), host.events);
    }

    @Test
    public void noFillFailsWithServerMessage() throws Exception {
        adapter.initialize(host.activity, host.initCallback(), AdMobHost.configs(AdMobHost.parameter("empty")));
        load("empty");
        host.await("onFailure");
        // The ad server's no-fill message comes through as the AdError message, with code 0.
        assertEquals(List.of("onInitializationSucceeded", "onFailure(0, No ad available for this screen)"), host.events);
    }

    @Test
    public void cachedAdShowsAndRewards() throws Exception {
        ActivityController<TellalinAdActivity> shown = RewardedExample.watchToEnd(host, adapter);
        assertEquals(List.of("onInitializationSucceeded", "onSuccess", "onAdOpened", "onVideoStart", "reportAdImpression",
                "onUserEarnedReward(coins, 2)", "onVideoComplete", "onAdClosed"), host.events);
        assertTrue(shown.get().isFinishing());
        assertEquals("offer-7", AdAnalytics.getCachedOfferIds(host.activity));
        assertTrue(host.server.requests.contains("/video.mp4"));
        // Only one ad request was made, for screen rewarded, so the show used the cached ad.
        assertEquals(List.of("rewarded"), host.requestedScreens());
        assertEquals(host.server.getAdRequestUrl(), TestConfig.lastRequestUrl);
        // The trailing & in appId=demo-app& makes the match exact, so a longer id such as
        // demo-app2 would not match.
        assertTrue(TestConfig.lastRequestParams.contains("appId=demo-app&") && TestConfig.lastRequestParams.contains("gdpr_applicable=true"));
    }

    @Test
    public void skippedAdClosesWithoutCompleteAndShowingAgainFails() throws Exception {
        adapter.initialize(host.activity, host.initCallback(), AdMobHost.configs(AdMobHost.parameter("rewarded")));
        load("rewarded");
        host.await("onSuccess");
        adapter.showAd(host.activity);
        ActivityController<TellalinAdActivity> shown = host.openShownAd(30000);
        TellalinAdActivityTest.play(6000);
        // After 6000 ms of the 30000 ms video, the skip button is pressed and the dialog's
        // positive button confirms the skip.
        shown.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_skip_button").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await("onAdClosed");
        // Unlike the full watch, there is no onUserEarnedReward and no onVideoComplete.
        assertEquals(List.of("onInitializationSucceeded", "onSuccess", "onAdOpened", "onVideoStart", "reportAdImpression",
                "onAdClosed"), host.events);
        // the shown ad is no longer cached: a second show fails to show, as does one while the SDK
        // reports itself not initialized
        adapter.showAd(host.activity);
        TellalinAdActivityTest.play(100);
        assertEquals("onAdFailedToShow(0, No ad cached for screen rewarded)", host.events.get(host.events.size() - 1));
        AdManager.getInstance().setAppId(null);
        adapter.showAd(host.activity);
        assertEquals("onAdFailedToShow(0, Init not done)", host.events.get(host.events.size() - 1));
        // Six callbacks from the skipped show plus the two failed shows make 8, so neither failure
        // added any other callback.
        assertEquals(8, host.events.size());
    }

    @Test
    public void versionsComeFromTheSdkVersion() {
        VersionInfo sdk = adapter.getSDKVersionInfo();
        VersionInfo adapterVersion = adapter.getVersionInfo();
        // Both versions are expected as 8.2.0, with the adapter reporting the same numbers as the
        // SDK.
        assertEquals(List.of(8, 2, 0, 8, 2, 0), List.of(sdk.getMajorVersion(), sdk.getMinorVersion(), sdk.getMicroVersion(),
                adapterVersion.getMajorVersion(), adapterVersion.getMinorVersion(), adapterVersion.getMicroVersion()));
    }
}
