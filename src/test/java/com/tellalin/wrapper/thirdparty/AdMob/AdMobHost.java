/*
 * Shared fixture for the AdMob mediation tests. It builds an AdServer from the example resource
 * files, points TestConfig at it, and creates the AdMob configuration objects that carry a JSON
 * server parameter. Every callback it hands out prints a line and appends to events. Tests call
 * await() to pump the main looper until a given callback appears, and openShownAd() to start the
 * activity the SDK asked the host activity to launch.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ad.model.Ad;
import app.helper.TestConfig;
import com.tellalin.sdk.TellalinAdActivity;
import manager.AdManager;
import server.AdServer;

/**
 * The host app's part in the AdMob examples and their tests: the ad server stand-in with the
 * sample responses of src/test/resources/examples (screens "rewarded", "b": an ad; "a", "empty":
 * no fill), the activity AdMob runs in, and AdMob's callbacks, which print and record each call.
 */
public class AdMobHost {
    /**
     * A copy-on-write list, so await() can scan it while callbacks append from any thread.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final AdServer server;
    /**
     * A plain, fully set-up activity. AdMob configurations get it as their context, and
     * openShownAd() reads the start request from its shadow.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public AdMobHost() throws Exception {
        // Converting the resource URI to a File works only while test resources are plain files on
        // disk, not inside a jar.
        File examples = new File(AdMobHost.class.getResource("/examples").toURI());
        File noFill = new File(examples, "nofill.json");
        // Four screens map to three responses; "a" and "empty" share the no-fill file.
        server = new AdServer(Map.of("rewarded", new File(examples, "rewarded.json"), "b", new File(examples, "native.json"),
                "a", noFill, "empty", noFill), new File(examples, "files"));
        // This is static state, so it stays pointed at this server for any later code in the same
        // JVM until another host replaces it.
        TestConfig.adNetworksUrl = server.getAdRequestUrl();
        // every run starts with the SDK not initialized
        AdManager.getInstance().setAppId(null);
    }

    /**
     * The server parameter that AdMob passes, as set for the ad unit.
     */
    public static String parameter(String screen) throws Exception {
        // Gives one JSON object with string ids, a numeric SKIP and a boolean GDPR, for example
        // the screen "rewarded" with SKIP 5.
        return new JSONObject().put("APP_ID", "demo-app").put("SECURITY_KEY", "demo-key").put("SCREEN", screen)
                .put("RWD", "coins").put("SKIP", 5).put("GDPR", true).toString();
    }

    public static Bundle bundle(String parameter) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", parameter);
        return bundle;
    }

    /**
     * A single configuration, as the list passed to initialization.
     */
    public static List<MediationConfiguration> configs(String parameter) {
        return List.of(new MediationConfiguration(bundle(parameter)));
    }

    public MediationRewardedAdConfiguration adConfig(String parameter) {
        return new MediationRewardedAdConfiguration(activity, bundle(parameter));
    }

    /**
     * The screens of the ad requests that the server has had, in order.
     */
    public List<String> requestedScreens() {
        // Keeps only ad requests, selected by path prefix, and takes their "screen" query value;
        // this is null for a request that has none.
        return server.requests.stream().filter(r -> r.startsWith(AdServer.AD_REQUEST_PATH))
                .map(r -> Uri.parse(r).getQueryParameter("screen")).collect(Collectors.toList());
    }

    public void log(String event) {
        System.out.println("callback " + event);
        events.add(event);
    }

    public InitializationCompleteCallback initCallback() {
        return new InitializationCompleteCallback() {
            public void onInitializationSucceeded() {
                log("onInitializationSucceeded");
            }

            public void onInitializationFailed(String error) {
                log("onInitializationFailed(" + error + ")");
            }
        };
    }

    public MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback() {
        return new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
            // Each successful load returns a new rewarded callback, so later show callbacks are
            // logged to the same events list.
            public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                log("onSuccess");
                return rewardedCallback();
            }

            public void onFailure(AdError error) {
                log("onFailure(" + error.getCode() + ", " + error.getMessage() + ")");
            }
        };
    }

    private MediationRewardedAdCallback rewardedCallback() {
        return new MediationRewardedAdCallback() {
            public void onAdOpened() {
                log("onAdOpened");
            }

            public void onVideoStart() {
                log("onVideoStart");
            }

            public void reportAdImpression() {
                log("reportAdImpression");
            }

            public void reportAdClicked() {
                log("reportAdClicked");
            }

            public void onUserEarnedReward(RewardItem reward) {
                // The logged line includes the reward type and amount, so tests can check the RWD
                // value that was passed.
                log("onUserEarnedReward(" + reward.getType() + ", " + reward.getAmount() + ")");
            }

            public void onVideoComplete() {
                log("onVideoComplete");
            }

            public void onAdClosed() {
                log("onAdClosed");
            }

            public void onAdFailedToShow(AdError error) {
                log("onAdFailedToShow(" + error.getCode() + ", " + error.getMessage() + ")");
            }
        };
    }

    public CustomEventNativeListener nativeListener() {
        return new CustomEventNativeListener() {
            public void onAdLoaded(UnifiedNativeAdMapper ad) {
                // Logs the headline, body, call to action, icon URI, first image URI and star
                // rating in one line.
                log("onAdLoaded(headline=" + ad.getHeadline() + ", body=" + ad.getBody() + ", callToAction="
                        + ad.getCallToAction() + ", icon=" + ad.getIcon().getUri() + ", image="
                        + ad.getImages().get(0).getUri() + ", starRating=" + ad.getStarRating() + ")");
            }

            public void onAdFailedToLoad(AdError error) {
                log("onAdFailedToLoad(" + error.getCode() + ")");
            }
        };
    }

    public NativeMediationAdRequest nativeRequest() {
        // The request carries only native ad options, built with VideoOptions(true).
        return () -> new NativeAdOptions(new VideoOptions(true));
    }

    /**
     * Runs the main looper until an event starting with the text has been recorded (the SDK
     * answers from the network in the background), for at most ten seconds.
     */
    public void await(String event) throws InterruptedException {
        // Up to 500 rounds of looper idling and a 20 ms sleep, about ten seconds. On timeout it
        // just returns, so the caller's own assertion reports the missing event.
        for (int i = 0; i < 500 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the activity that showAd asked for, with the cached video ready to play for the
     * given time.
     */
    public ActivityController<TellalinAdActivity> openShownAd(int videoMillis) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Ad ad = (Ad) intent.getSerializableExtra("AD_CAMPAIGN");
        // The ad is played from the SDK's cached file for the network name, so media info is
        // registered for that file URI rather than for a server URL.
        Uri video = Uri.fromFile(new File(ad.getVideoPath(activity.getApplicationContext(), "Tellalin")));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), new ShadowMediaPlayer.MediaInfo(videoMillis, 0));
        // The started intent is launched unchanged, so the activity gets exactly the extras the
        // SDK prepared.
        return Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
    }
}
