package manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AdConfig;
import logging.Logger;
import network.AdNetworkInfo;
import wc.VideoConfig;

/**
 * The SDK's single manager: holds the publisher's app id and security key, the encoded publisher
 * parameters, the privacy settings and the SDK config that the request layer reads.
 */
public class AdManager {

    /**
     * Offer ids that the server reported as no longer valid ("invalid_cached_offerids").
     */
    public static final List<String> expiredOffers = new ArrayList<String>();

    private static AdManager instance;

    private String appId;
    private String publisherKey;
    private String encodedPubParams = "";
    private final PrivacySettings privacySettings = new PrivacySettings();
    private final Config config = new Config();
    private final AdNotifier adNotifier = new AdNotifier();
    private final LocalizedTexts localizedTexts = new LocalizedTexts();
    private final Map<String, RewardedAdListener> listeners = new HashMap<>();
    private static VideoConfig videoConfig = new VideoConfig();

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
     * The listener to tell of the ad shown on the screen; null when none is set.
     */
    public RewardedAdListener getAdListener(String screenId) {
        return listeners.get(screenId);
    }

    public void setAdListener(String screenId, RewardedAdListener listener) {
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
                listener.adDisplayedResult(config.screenId, true, "");
            }
        }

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

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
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
        private boolean restricted;

        public boolean isRestricted() {
            return restricted;
        }

        public void setRestricted(boolean restricted) {
            this.restricted = restricted;
        }
    }
}
