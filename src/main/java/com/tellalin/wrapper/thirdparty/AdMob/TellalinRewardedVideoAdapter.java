/*
 * Google Mobile Ads mediation adapter that serves rewarded video through AdManager. initialize and
 * loadRewardedAd validate the "parameter" server value and start SdkManager init when needed.
 * loadVideo reads screen, reward type, skip time and GDPR flag from that JSON, configures
 * AdManager and caches the screen with this object as listener. adCachingResult turns the cache
 * result into load success, keeping the MediationRewardedAdCallback that onSuccess returns, or
 * into a load failure. A load must succeed before showAd, which shows the saved screenId; display,
 * click, reward and close events are then posted to the main thread and forwarded to that rewarded
 * callback.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.List;

import org.json.JSONObject;

import pi.SdkManager;

import manager.AdManager;

import wc.VideoConfig;

import xn.InitCallback;

import yc.AdSdk;

import app.helper.StringUtils;

import logging.Logger;

public class TellalinRewardedVideoAdapter extends Adapter implements MediationRewardedAd, AdManager.RewardedAdListener {
    private final String tag = TellalinRewardedVideoAdapter.class.getSimpleName();
    /**
     * Callback of the current load; each loadRewardedAd overwrites it, and adCachingResult reports
     * to it.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback;
    /**
     * Set only by a successful adCachingResult; every show and event method reports through it and
     * does nothing when it is null.
     */
    private MediationRewardedAdCallback rewardedCallback;
    /**
     * Screen and reward type are set by loadVideo and read later by showAd and adGratified; both
     * are empty until a load parses them.
     */
    private String screenId = "";
    private String rewardType = "";


    /**
     * Method to retrieve the adapter version info from the SDK version string.<br/>version major is the first part<br/>version minor is the second part<br/> version micro is third * 100 + fourth part when four parts are present, else 0<br/>
     *
     * @return android.gms.ads.VersionInfo
     */
    @Override
    public VersionInfo getVersionInfo() {
        VersionInfo info;
        try {
            String version = AdManager.getSdkVersion();
            String[] strings = version.split("\\.");
            int major = Integer.parseInt(strings[0]);
            int minor = Integer.parseInt(strings[1]);
            int patch = 0;
            if(strings.length>3)
                patch = Integer.parseInt(strings[2])*100+Integer.parseInt(strings[3]);

            info = new VersionInfo(major,minor,patch);
        } catch (Throwable throwable) {
            Logger.error("VersionInfo failed", throwable);
            // Any parse or index error yields the fixed fallback 8.2.0.
            info= new VersionInfo(8,2,0);
        }

        return info;

    }

    /**
     * Method to internally call rewarded video ad initialization
     **/
    @Override
    public void initialize(final Context context, final InitializationCompleteCallback initCallback, List<MediationConfiguration> configs) {
        try {
            Log.d(tag, "initialize");

            // When the SDK is already initialized, this reports success at once.
            if (AdSdk.isInitialized()) {
                initCallback.onInitializationSucceeded();
                return;
            }

            // Only the first configuration's "parameter" is read; an empty list throws and is
            // reported as "error" by the catch.
            String serverParameters = configs.get(0).getServerParameters().getString("parameter");
            boolean valid = AdSdk.parseServerParameters(context, serverParameters);
            if (!valid) {
                initCallback.onInitializationFailed("Invalid parameters");
                return;
            }

            Logger.info("Tellalin SDK initializing");
            // The context is cast to Activity, so any other context throws and fails
            // initialization with "error". In the callback, any text in errMsg means failure, and
            // null or empty means success.
            SdkManager.getInstance().init(AdSdk.appId, AdSdk.securityKey, (Activity) context, new InitCallback() {
                @Override
                public void onInitResult(String errMsg) {
                    if (StringUtils.hasText(errMsg)) {

                        initCallback.onInitializationFailed(errMsg);
                    } else {

                        initCallback.onInitializationSucceeded();

                    }
                }
            });
        } catch (Throwable t) {
            Logger.error("Failed to load ad", t);
            initCallback.onInitializationFailed("error");
        }
    }

    /**
     * Method to retrieve video ad SDK version info. eg: 8.0.1,<br/>version major will be 8<br/>version minor will be 0<br/> version patch will be 1<br/>
     *
     * @return android.gms.ads.VersionInfo
     */
    @Override
    public VersionInfo getSDKVersionInfo() {
        VersionInfo info;
        try {
            String version = AdManager.getSdkVersion();
            String[] strings = version.split("\\.");
            int major = Integer.parseInt(strings[0]);
            int minor = Integer.parseInt(strings[1]);
            int build = 0;
            if(strings.length>2)
                build = Integer.parseInt(strings[2]);

            info = new VersionInfo(major,minor,build);
        } catch (Throwable throwable) {
            Logger.error("SDKVersionInfo failed", throwable);
            info= new VersionInfo(8,2,0);
        }

        return info;
    }

    /**
     * Method to load rewarded video ad, {@link #showAd(Context)} method to call after returning the callback{@link MediationAdLoadCallback#onSuccess(Object)} else no ad will appear to user
     *
     * @param mediationRewardedAdConfiguration It includes all information needed to an ad request data
     * @param mediationAdLoadCallback          Callback to listen ad load event
     */
    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        Log.d(tag, "Load video ad from wrapper");

        try {
            // Stored so that adCachingResult, which arrives later, can report this load's result.
            loadCallback = mediationAdLoadCallback;
            final Context context = mediationRewardedAdConfiguration.getContext();
            final String serverParameters = mediationRewardedAdConfiguration.getServerParameters().getString("parameter");
            boolean valid = AdSdk.parseServerParameters(context, serverParameters);
            if (valid) {
                if (AdSdk.isInitialized()) {
                    loadVideo(context,serverParameters);
                } else {
                    Logger.debug("Tellalin SDK Initializing");
                    // Caching is started only when init reports no error text; after a failed init
                    // nothing is cached.
                    SdkManager.getInstance().init(AdSdk.appId, AdSdk.securityKey, (Activity) context, new InitCallback() {
                        @Override
                        public void onInitResult(String errMsg) {
                            if (!StringUtils.hasText(errMsg)) {
                                loadVideo(context,serverParameters);
                            }
                        }
                    });
                    // This load is reported as failed at once; the caching that the init callback
                    // above may start reports to it no more, and serves a later load.
                    if (loadCallback != null) {
                        loadCallback.onFailure(new AdError(0, "Init not done", ""));
                    }
                    loadCallback = null;
                }
            } else {
                if (loadCallback != null) {
                    // Invalid parameters fail the load without starting init or caching.
                    loadCallback.onFailure(new AdError(0, "Invalid parameters", ""));
                }
            }
        } catch (Throwable throwable) {
            Logger.error("Failed to load ad", throwable);
            if (loadCallback != null) {
                loadCallback.onFailure(new AdError(0, "Failed to load ad", ""));
            }
        }
    }

    private void loadVideo(final Context context,String serverParameters){
        try {
            // Example: {"SCREEN":" s1 ","RWD":"coins"} gives screenId "s1" and rewardType "coins",
            // with skip at its default of 10 and GDPR false. gdprApplicable is a static AdSdk
            // field, so this sets it for the whole SDK.
            JSONObject jsonObject = new JSONObject(serverParameters);
            screenId = jsonObject.optString("SCREEN", "").trim();
            rewardType = jsonObject.optString("RWD","").trim();
            int skip = jsonObject.optInt("SKIP",10);
            AdSdk.gdprApplicable = jsonObject.optBoolean("GDPR", false);


            VideoConfig videoConfig = new VideoConfig();
            videoConfig.setSkipTime(skip);
            AdManager.setVideoConfig(videoConfig);
            AdSdk.setContext(context);
            // On success the method returns here and the result comes later through
            // adCachingResult; only an exception reaches the failure report below.
            AdManager.cacheAd(screenId, this);
            return;
        } catch (Throwable t) {
            Logger.error("Failed to load Video", t);
        }

        // On the not-yet-initialized path loadCallback is already null, so a failure here is only
        // logged.
        if (loadCallback != null) {
            loadCallback.onFailure(new AdError(0, "Failed to load video", ""));
        }
    }

    /**
     * Method to call for showing video ad
     *
     * @param context the context used to show the rewarded video ad
     */
    @Override
    public void showAd(Context context) {
        try {
            // Checked again because a show may come after the SDK state changes; without init, the
            // show fails with "Init not done".
            if (AdSdk.isInitialized()) {
                Logger.debug("Show video from wrapper");
                AdSdk.setContext(context);
                // Shows the screenId saved by the last loadVideo; show failures are reported
                // through rewardedCallback.
                AdManager.showAd(screenId, this, null);
            } else {
                Logger.info("Tellalin SDK init not done");
                if (rewardedCallback != null) {
                    rewardedCallback.onAdFailedToShow(new AdError(0, "Init not done", ""));
                }
            }
        } catch (Throwable t) {
            Logger.error("Ad Show Failed", t);
            if (rewardedCallback != null) {
                rewardedCallback.onAdFailedToShow(new AdError(0, "Ad Show Failed", ""));
            }
        }
    }

    @Override
    public void adCachingResult(String screenId, boolean status, double reward, String errMsg) {
        try {
            // When loadCallback is null, as on the not-yet-initialized path, the cache result is
            // only logged and rewardedCallback is not set.
            if (status) {
                Logger.debug("Ad caching completed");
                if (loadCallback != null) {
                    rewardedCallback = loadCallback.onSuccess(this);
                }
            } else {
                Logger.debug("Ad caching failed " + errMsg);
                if (loadCallback != null) {
                    loadCallback.onFailure(new AdError(0, errMsg, ""));
                }
            }
        } catch (Throwable throwable) {
            Logger.error("Failed to load ad", throwable);
        }
    }

    @Override
    public void adClicked(String screenId) {
        Logger.debug("video clicked");
        if(rewardedCallback != null){
            // The callback runs on the main looper; the null check is made before posting, not
            // when the runnable runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    rewardedCallback.reportAdClicked();
                }
            });
        }
    }

    @Override
    public void adClosed(String screenId, final boolean completed) {
        Logger.debug(completed ? "Ad completed" : "Ad skipped");
        Logger.debug("Ad closed");
        if(rewardedCallback != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // onVideoComplete is sent only for a completed ad, and always before
                    // onAdClosed.
                    if(completed) rewardedCallback.onVideoComplete();
                    rewardedCallback.onAdClosed();
                }
            });

        }
    }

    @Override
    public void adDisplayedResult(String screenId, final boolean status, final String errMsg) {
        Logger.debug(status ? "Ad displayed" : "Ad failed to show " + errMsg);
        if(rewardedCallback != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // On success the order is opened, video start, impression. A display failure
                    // is reported as a failure to show.
                    if(status) {
                        rewardedCallback.onAdOpened();
                        rewardedCallback.onVideoStart();
                        rewardedCallback.reportAdImpression();
                    }else{
                        rewardedCallback.onAdFailedToShow(new AdError(0, errMsg, ""));
                    }
                }
            });

        }
    }

    @Override
    public void adGratified(String screenId, final double amount) {
        Logger.debug("Ad gratified");
        if(rewardedCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The amount is cast to int, which truncates: 2.9 becomes 2. The type is the
                    // rewardType from the last loadVideo, empty when "RWD" was absent.
                    rewardedCallback.onUserEarnedReward(new RewardItem() {
                        @Override
                        public int getAmount() {
                            return (int) amount;
                        }

                        @Override
                        public String getType() {
                            return rewardType;
                        }
                    });
                }
            });
        }
    }
}
