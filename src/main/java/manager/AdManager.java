/*
 * Sits between the app and the ad server. cacheAd builds an AdConfig; requestAd builds the query
 * from RequestBuilder plus AD_REQUEST_PARAMS, fetches it and picks a parser by response format.
 * cacheVideo then downloads the file, recordOffer stores the offer, and the ad waits in cachedAds
 * under its screen id. showAd removes that entry once the activity has started and registers the
 * listener that AdNotifier reports to. Network work runs in the background through StringUtils,
 * and listener answers are posted through runOnUiThread. A context must be set first, or every
 * request fails with "SDK not initialized".
 */
package manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.error.AdException;
import ad.model.Ad;
import ad.model.AdUnit;
import ad.model.CampaignAd;
import ad.model.NativeAd;
import ad.response.AdResponseParser;
import app.constants.ErrorCode;
import app.helper.OfferDatabase;
import app.helper.QueryUtils;
import app.helper.RequestBuilder;
import app.helper.SdkUtils;
import app.helper.StringUtils;
import app.helper.TestConfig;
import com.tellalin.sdk.TellalinAdActivity;
import config.AdConfig;
import format.AdFormat;
import logging.Logger;
import nativead.NativeAdSpec;
import network.AdNetworkInfo;
import network.ResponseHandler;
import wc.VideoConfig;

/**
 * The SDK's single manager: holds the publisher's app id and security key, the encoded publisher
 * parameters, the privacy settings and the SDK config that the request layer reads. Its static
 * entry fetches and caches ads (cacheAd, requestNativeAd) and shows them (showAd).
 */
public class AdManager {

    /**
     * Offer ids that the server reported as no longer valid ("invalid_cached_offerids").
     */
    public static final List<String> expiredOffers = new ArrayList<String>();

    /**
     * Created lazily in getInstance; the static entry points all reach the manager's state through
     * it.
     */
    private static AdManager instance;

    /**
     * Passed with publisherKey to RequestBuilder.buildQueryString for every ad request; null until
     * set.
     */
    private String appId;
    private String publisherKey;
    /**
     * Starts as an empty string rather than null.
     */
    private String encodedPubParams = "";
    private final PrivacySettings privacySettings = new PrivacySettings();
    private final Config config = new Config();
    private final AdNotifier adNotifier = new AdNotifier();
    private final LocalizedTexts localizedTexts = new LocalizedTexts();
    /**
     * Holds one listener per screen id, written by showAd and read by AdNotifier. A later showAd
     * for the same screen replaces the earlier listener, and nothing here removes entries.
     */
    private final Map<String, RewardedAdListener> listeners = new HashMap<>();
    /**
     * Static, and starts as a default VideoConfig, so getVideoConfig does not return null unless
     * null is set.
     */
    private static VideoConfig videoConfig = new VideoConfig();
    private static final String SDK_VERSION = "8.2.0";
    /**
     * The ad request's own parameters, after the common ones of RequestBuilder.buildQueryString;
     * RequestBuilder.fillAdMacros fills them in.
     */
    private static final String AD_REQUEST_PARAMS = "&screen=[SDK_SCREEN_ID]&ad_width=[SDK_SCREEN_WIDTH]"
            + "&ad_height=[SDK_SCREEN_HEIGHT]&incent=[SDK_INCENT]&pre_roll=[SDK_PRE_ROLL]&iga_type=[SDK_IGA_TYPE]"
            + "&ars=[SDK_ARS]&battery=[SDK_BATTERY_LEVEL]&video_placement_type=[SDK_VIDEO_PLACEMENT_TYPE]"
            + "&supports_360=[SDK_360_SUPPORTED]&cached_offer_ids=[SDK_CACHED_OFFER_IDS]&pub_params=[SDK_ENCODED_PUB_PARAMS]";
    /**
     * The network that serves every screen: the Tellalin ad server.
     */
    private static final AdNetworkInfo NETWORK = new AdNetworkInfo("Tellalin", true);
    /**
     * Used as both the connect and the read timeout of the video download. The read timeout bounds
     * each wait for data, not the whole download, so a slow but steady download can take longer
     * than 30 seconds.
     */
    private static final int VIDEO_TIMEOUT_MILLIS = 30000;
    /**
     * Set through setContext. requestAd fails while it is null, and showAd falls back to it when
     * no activity is given.
     */
    private Context context;
    /**
     * Holds at most one ad per screen id, so a second cacheAd for a screen replaces the first. It
     * is guarded by its own monitor because background caching threads and showAd both touch it.
     */
    private final Map<String, CachedAd> cachedAds = new HashMap<>();

    /**
     * An ad waiting for showAd, with the config that its request resolved.
     */
    private static final class CachedAd {
        final Ad ad;
        final AdConfig config;

        CachedAd(Ad ad, AdConfig config) {
            this.ad = ad;
            this.config = config;
        }
    }

    /**
     * The SDK version that the ad request sends.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Fetches an ad for the screen from the ad server in the background, downloads its video into
     * the cache and records its offer, then answers the listener's adCachingResult on the main
     * thread: true with the ad's reward, or false with the reason. The ad waits for showAd.
     */
    public static void cacheAd(final String screenId, final RewardedAdListener listener) {
        // Both values are read on the calling thread, so the request uses the context set at call
        // time, not the one current when the background job runs.
        final AdManager manager = getInstance();
        final Context context = manager.context;
        StringUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A fresh config for each request; the request and parsing steps fill in the
                // format fields from the response.
                AdConfig config = new AdConfig();
                config.screenId = screenId;
                try {
                    // The order matters. The ad is stored and reported only after its video is on
                    // disk, so a failed request or download skips the rest and the listener hears
                    // false. recordOffer cannot fail the caching.
                    final Ad ad = requestAd(context, config);
                    cacheVideo(context, ad);
                    recordOffer(context, ad);
                    synchronized (manager.cachedAds) {
                        // Replaces any ad already cached for this screen.
                        manager.cachedAds.put(screenId, new CachedAd(ad, config));
                    }
                    Logger.debug("Ad cached for screen " + screenId + ", offer " + ad.getOfferId());
                    StringUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reports the ad's getVc value as the reward, with a null error
                            // message.
                            listener.adCachingResult(screenId, true, ad.getVc(), null);
                        }
                    }, null);
                } catch (Throwable t) {
                    // Every failure lands here, runtime errors from parsing or I/O included, and
                    // is reported as status false with reward 0.
                    final String error = messageOf(t);
                    Logger.warn("Caching failed for screen " + screenId + ": " + error);
                    StringUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.adCachingResult(screenId, false, 0, error);
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Shows the ad cached for the screen in TellalinAdActivity, started from the activity, or,
     * when it is null, from the context set last. The listener then hears what the activity
     * reports; without a cached ad it hears adDisplayedResult false on the main thread.
     */
    public static void showAd(final String screenId, final RewardedAdListener listener, Activity activity) {
        AdManager manager = getInstance();
        // A given activity takes precedence over the stored context. With a null activity and no
        // context set, the "No context" error results.
        Context from = activity != null ? activity : manager.context;
        CachedAd cached;
        synchronized (manager.cachedAds) {
            cached = manager.cachedAds.get(screenId);
        }
        String error = null;
        if (cached == null) {
            error = "No ad cached for screen " + screenId;
        } else if (from == null) {
            error = "No context to show the ad from";
        } else {
            // Registered before the activity starts, so that AdNotifier's displayed, reward and
            // close callbacks can find the listener by screen id.
            manager.setAdListener(screenId, listener);
            Intent intent = new Intent(from, TellalinAdActivity.class);
            intent.putExtra("AD_CAMPAIGN", cached.ad);
            // AdConfig goes in as a Serializable extra.
            intent.putExtra("AD_CONFIG", cached.config);
            intent.putExtra("AD_NETWORK_INFO", NETWORK);
            // The cached ad is removed only if the activity started. After a failed start it can
            // still be shown again; after a success, a further showAd for the screen finds nothing
            // until cacheAd runs again.
            if (StringUtils.startActivity(from, intent)) {
                synchronized (manager.cachedAds) {
                    manager.cachedAds.remove(screenId);
                }
            } else {
                error = "Could not start the ad activity";
            }
        }
        // All three error cases reach the listener the same way: a warning log, then
        // adDisplayedResult false posted through runOnUiThread.
        if (error != null) {
            final String message = error;
            Logger.warn(message);
            StringUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.adDisplayedResult(screenId, false, message);
                }
            }, null);
        }
    }

    /**
     * Fetches a native ad for the screen in the background as the spec asks, and answers the
     * listener on the main thread: adReady with the ad, or adFailed with the reason.
     */
    public static void requestNativeAd(final String screenId, final NativeAdListener listener, final NativeAdSpec spec) {
        // Read on the calling thread, as in cacheAd.
        final Context context = getInstance().context;
        StringUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                AdConfig config = new AdConfig();
                config.screenId = screenId;
                // Marking the config NATIVE makes requestAd append the encoded native request. A
                // null spec is replaced by a default NativeAdSpec, so buildNativeRequest always
                // gets one.
                config.adFormat = AdFormat.NATIVE;
                config.nativeSpec = spec != null ? spec : new NativeAdSpec();
                try {
                    Ad ad = requestAd(context, config);
                    // The server may answer with another kind of ad, and anything but a NativeAd
                    // becomes the invalid-native-campaign error. Native ads are handed straight to
                    // the app: no video download, no offer record and no cachedAds entry.
                    if (!(ad instanceof NativeAd)) {
                        throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
                    }
                    final NativeAd nativeAd = (NativeAd) ad;
                    StringUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.adReady(screenId, nativeAd);
                        }
                    }, null);
                } catch (Throwable t) {
                    final String error = messageOf(t);
                    Logger.warn("Native ad failed for screen " + screenId + ": " + error);
                    StringUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.adFailed(screenId, error);
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Requests an ad for the config's screen from TestConfig.adNetworksUrl and parses the answer
     * with the parser that its response format names; the config takes the resolved format.
     */
    private static Ad requestAd(Context context, AdConfig config) throws Exception {
        AdManager manager = getInstance();
        // Fails before any network work when no context is set or StringUtils reports the config
        // as invalid.
        if (context == null || !StringUtils.isConfigValid()) {
            throw new AdException("SDK not initialized");
        }
        String params = RequestBuilder.buildQueryString(context, manager.getAppId(), manager.getPublisherKey());
        // The ad parameters are appended to the common query before macros are filled, so
        // fillAdMacros sees every [SDK_...] placeholder in one string.
        params = RequestBuilder.fillAdMacros(context, params + AD_REQUEST_PARAMS, config);
        if (config.adFormat == AdFormat.NATIVE) {
            // The native request JSON is URL-encoded into a single parameter, so its characters
            // cannot break the query string.
            params = params + "&native=" + QueryUtils.encodeValue(RequestBuilder.buildNativeRequest(config).toString());
        }
        // A blocking network call; it only runs on the background thread of cacheAd or
        // requestNativeAd.
        String response = QueryUtils.fetch(TestConfig.adNetworksUrl, params, new ResponseHandler());
        // Empty or missing markup means no campaign; per AdConfig, extraction also sets
        // config.adFormat from the response.
        String markup = AdResponseParser.extractAdMarkup(response, config);
        if (!StringUtils.isNotEmpty(markup)) {
            throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
        }
        Ad ad;
        // Chooses the parser by config.responseFormat: 1 for a JSON campaign, 2 for VAST, 3 for
        // native. Any other value, including the field's default 0, is rejected.
        switch (config.responseFormat) {
            case AdConfig.RESPONSE_FORMAT_JSON:
                ad = AdResponseParser.parseAdResponse(markup, context, NETWORK, config);
                break;
            case AdConfig.RESPONSE_FORMAT_VAST:
                ad = AdResponseParser.parseVastResponse(markup, context, NETWORK, config);
                break;
            case AdConfig.RESPONSE_FORMAT_NATIVE:
                ad = AdResponseParser.parseNativeAd(markup, context, NETWORK, config);
                break;
            default:
                throw new AdException("Wrong ResponseFormat.");
        }
        // A parser that returns null counts as no campaign, just like empty markup.
        if (ad == null) {
            throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
        }
        return ad;
    }

    /**
     * Whether the activity plays the ad's video file (in NativeVideoFragment); VPAID, IMA and
     * web creatives are pages, and native ads are laid out by the app.
     */
    private static boolean playsVideoFile(Ad ad) {
        // Checks run in order: VPAID or native first, then an AdUnit whose VAST ad uses IMA
        // tracking, then a web creative. Only an ad that passes all of these and has a URL as its
        // video plays a downloaded file.
        if (ad.isVpaid() || ad instanceof NativeAd) {
            return false;
        }
        if (ad instanceof AdUnit && ((AdUnit) ad).getVastAd().imaTracking) {
            return false;
        }
        if (ad instanceof CampaignAd && ((CampaignAd) ad).isWebCreative()) {
            return false;
        }
        // A missing or non-URL video address means there is nothing to download.
        return StringUtils.isUrl(ad.getVideoUrl());
    }

    /**
     * Downloads the video that the ad plays into the cache, unless it is cached already; the
     * player then plays the file. Like the other file downloads it does not go through
     * QueryUtils, so TestConfig keeps the ad request as the last request.
     */
    private static void cacheVideo(Context context, Ad ad) throws Exception {
        if (!playsVideoFile(ad)) {
            return;
        }
        // Trimmed so that whitespace from the response reaches neither the URL nor the cache
        // lookup.
        String url = ad.getVideoUrl().trim();
        // An already cached file skips the download, so caching the same video twice costs one
        // download.
        if (SdkUtils.isVideoCached(context, url, NETWORK.getName(), SdkUtils.getCacheDir())) {
            return;
        }
        File file = new File(SdkUtils.getVideoPath(context, url, NETWORK.getName()));
        // Writes to a ".part" file and renames it only after the whole body is copied, so the
        // cache path never holds a half-written file. An interrupted download leaves only the
        // ".part" file behind.
        File part = new File(file.getPath() + ".part");
        // The result of mkdirs is ignored; a missing directory surfaces as the FileOutputStream
        // failing.
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(VIDEO_TIMEOUT_MILLIS);
            connection.setReadTimeout(VIDEO_TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            // Only 2xx answers are accepted; a 404, for example, fails with "HTTP 404" and the URL
            // in the message.
            if (status < 200 || status > 299) {
                throw new AdException("Could not download the video: HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            // Runs even when the status check or the copy throws, after try-with-resources has
            // closed both streams.
            connection.disconnect();
        }
        // If the rename fails, the ".part" file stays and the whole caching fails.
        if (!part.renameTo(file)) {
            throw new AdException("Could not cache the video " + url);
        }
    }

    /**
     * Records the cached ad's offer in tbl_offer, once per offer id, so that later requests send
     * it among the cached offers. A failure is logged and does not fail the caching.
     */
    private static void recordOffer(Context context, Ad ad) {
        // Ads without an offer id are not recorded.
        if (!StringUtils.isNotEmpty(ad.getOfferId())) {
            return;
        }
        OfferDatabase database = null;
        try {
            database = new OfferDatabase(context.getApplicationContext()).open();
            // Looks the offer id up as a bound argument; any row found means the offer is already
            // recorded, which prevents duplicate inserts.
            Cursor cursor = database.queryWithArgs("tbl_offer", 1, "offer_id = ?", new String[]{ad.getOfferId()}, null, null, null);
            boolean known;
            try {
                // The cursor is closed even if moveToFirst throws.
                known = cursor.moveToFirst();
            } finally {
                cursor.close();
            }
            if (!known) {
                // Only ads that play a downloaded file record its file name; all others store an
                // empty name.
                String videoFile = playsVideoFile(ad) ? new File(ad.getVideoPath(context, NETWORK.getName())).getName() : "";
                // Stores, in this order, the offer id, two empty values, the video URL and the
                // file name.
                database.insert("tbl_offer", 1, new String[]{ad.getOfferId(), "", "", ad.getVideoUrl(), videoFile});
            }
        } catch (Throwable t) {
            // Only logged, so caching still succeeds when recording fails.
            Logger.error("Could not record the cached offer", t);
        } finally {
            // Closes only a database that was opened; if open() threw, database is still null.
            if (database != null && database.openHelper != null) {
                database.close();
            }
        }
    }

    private static String messageOf(Throwable t) {
        // Falls back to toString, which names the exception's class, when the message is empty, so
        // the listener always gets some text.
        return StringUtils.isNotEmpty(t.getMessage()) ? t.getMessage() : t.toString();
    }

    /**
     * The app's player defaults (skip time ...) for the ads shown from now on.
     */
    public static void setVideoConfig(VideoConfig config) {
        videoConfig = config;
    }

    public static VideoConfig getVideoConfig() {
        return videoConfig;
    }

    /**
     * What the app hears of a full screen ad on a screen: cached, shown, clicked, rewarded, closed.
     */
    public interface RewardedAdListener {
        void adCachingResult(String screenId, boolean status, double reward, String errMsg);

        void adDisplayedResult(String screenId, boolean status, String errMsg);

        void adClicked(String screenId);

        void adGratified(String screenId, double amount);

        void adClosed(String screenId, boolean completed);
    }

    /**
     * What the app hears of a native ad request: the ad, or why there is none; adClosed when a
     * native video the app shows is closed.
     */
    public interface NativeAdListener {
        void adReady(String screenId, NativeAd nativeAd);

        void adFailed(String screenId, String errMsg);

        void adClosed(String screenId, boolean completed);
    }

    /**
     * The listener to tell of the ad shown on the screen; null when none is set.
     */
    public RewardedAdListener getAdListener(String screenId) {
        // Returns null for a screen that showAd has never registered.
        return listeners.get(screenId);
    }

    public void setAdListener(String screenId, RewardedAdListener listener) {
        // Replaces any earlier listener for the screen.
        listeners.put(screenId, listener);
    }

    public AdNotifier getAdNotifier() {
        return adNotifier;
    }

    public LocalizedTexts getLocalizedTexts() {
        return localizedTexts;
    }

    /**
     * Tells the listener that the ad of the config's screen could not be shown.
     */
    public void notifyAdFailed(AdConfig config, String message, RewardedAdListener listener) {
        // Always logs, even when there is no listener to tell.
        Logger.warn(message);
        if (listener != null) {
            listener.adDisplayedResult(config.screenId, false, message);
        }
    }

    /**
     * Passes what happens to a shown ad on to the listener of its screen.
     */
    public class AdNotifier {
        public void notifyAdDisplayed(AdConfig config) {
            RewardedAdListener listener = getAdListener(config.screenId);
            if (listener != null) {
                // Success carries an empty message, not null.
                listener.adDisplayedResult(config.screenId, true, "");
            }
        }

        /**
         * Unlike the other notifications, this one takes the listener from the caller instead of
         * looking it up by screen.
         */
        public void notifyAdClicked(AdConfig config, RewardedAdListener listener) {
            if (listener != null) {
                listener.adClicked(config.screenId);
            }
        }

        public void notifyAdGratified(AdConfig config, AdNetworkInfo networkInfo, double amount) {
            RewardedAdListener listener = getAdListener(config.screenId);
            if (listener != null) {
                listener.adGratified(config.screenId, amount);
            }
        }

        public void notifyAdClosed(AdConfig config, boolean completed) {
            RewardedAdListener listener = getAdListener(config.screenId);
            if (listener != null) {
                listener.adClosed(config.screenId, completed);
            }
        }
    }

    /**
     * Texts of the player in the device's language; empty ones fall back to the built-in text.
     */
    public static class LocalizedTexts {
        private String learnMoreText = "";

        public String getLearnMoreText() {
            return learnMoreText;
        }
    }

    /**
     * Synchronized so that concurrent first calls from background jobs and the main thread share
     * one manager.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The context that ads are requested and shown from: the activity given to SdkManager.init or
     * the one an adapter passes last.
     */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPublisherKey() {
        return publisherKey;
    }

    public void setPublisherKey(String publisherKey) {
        this.publisherKey = publisherKey;
    }

    public String getEncodedPubParams() {
        return encodedPubParams;
    }

    public void setEncodedPubParams(String encodedPubParams) {
        this.encodedPubParams = encodedPubParams;
    }

    public PrivacySettings getPrivacySettings() {
        return privacySettings;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The user's privacy choices. With doNotTrack set, the request layer blanks the device fields.
     */
    public static class PrivacySettings {
        /**
         * All three flags are false until set.
         */
        private boolean doNotTrack;
        private boolean gdprApplicable;
        private boolean gdprConsent;

        public boolean isDoNotTrack() {
            return doNotTrack;
        }

        public void setDoNotTrack(boolean doNotTrack) {
            this.doNotTrack = doNotTrack;
        }

        public boolean isGdprApplicable() {
            return gdprApplicable;
        }

        public void setGdprApplicable(boolean gdprApplicable) {
            this.gdprApplicable = gdprApplicable;
        }

        public boolean getGdprConsent() {
            return gdprConsent;
        }

        public void setGdprConsent(boolean gdprConsent) {
            this.gdprConsent = gdprConsent;
        }
    }

    /**
     * The SDK config. A restricted config hides the OS version, app version, package name and
     * location from DeviceInfo.
     */
    public static class Config {
        /**
         * False until set, so those fields are sent unless the config is marked restricted.
         */
        private boolean restricted;

        public boolean isRestricted() {
            return restricted;
        }

        public void setRestricted(boolean restricted) {
            this.restricted = restricted;
        }
    }
}
