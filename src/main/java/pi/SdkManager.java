package pi;

import android.app.Activity;

import app.helper.DeviceInfo;
import app.helper.StringUtils;
import logging.Logger;
import manager.AdManager;
import session.SessionManager;
import xn.InitCallback;

/**
 * The SDK's start: gives AdManager the publisher's app id and security key and the activity to
 * work from, starts location tracking and the session.
 */
public class SdkManager {
    private static SdkManager instance;

    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    /**
     * Answers the callback (may be null) at once: null when the SDK is ready, else an error text.
     * An empty app id or security key, or no activity, fails without changing AdManager.
     */
    public void init(String appId, String securityKey, Activity activity, InitCallback callback) {
        String error = null;
        if (!StringUtils.isNotEmpty(appId) || !StringUtils.isNotEmpty(securityKey)) {
            error = "Invalid app id or security key";
        } else if (activity == null) {
            error = "No activity to start from";
        } else {
            try {
                AdManager manager = AdManager.getInstance();
                manager.setAppId(appId.trim());
                manager.setPublisherKey(securityKey.trim());
                manager.setContext(activity);
                DeviceInfo.startLocationTracking(activity);
                Logger.info("Tellalin SDK " + AdManager.getSdkVersion() + " ready, session " + SessionManager.generateUuid());
            } catch (Throwable t) {
                Logger.error("Init failed", t);
                error = "Init failed: " + t;
            }
        }
        if (error != null) {
            Logger.warn(error);
        }
        if (callback != null) {
            callback.onInitResult(error);
        }
    }
}
