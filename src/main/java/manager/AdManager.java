package manager;

import java.util.ArrayList;
import java.util.List;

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
