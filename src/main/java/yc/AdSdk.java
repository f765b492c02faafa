/*
 * Holds, in static fields only, what the mediation adapters pass in. parseServerParameters fills
 * appId and securityKey from AdMob's server parameter. isInitialized checks AdManager's config and
 * the session, and setContext pushes a context and gdprApplicable into AdManager. setContext reads
 * gdprApplicable at the moment it is called, so the flag has to be assigned first to reach the
 * privacy settings.
 */
package yc;

import android.content.Context;

import org.json.JSONObject;

import app.helper.StringUtils;
import logging.Logger;
import manager.AdManager;
import session.SessionManager;

/**
 * The mediation adapters' view of the SDK: reads the server parameter that AdMob passes (a JSON
 * object with APP_ID and SECURITY_KEY, beside SCREEN, RWD, SKIP and GDPR that the adapters read),
 * keeps the app id and key for SdkManager.init, and hands the adapters' context and GDPR flag to
 * AdManager.
 */
public final class AdSdk {
    public static String appId;
    public static String securityKey;
    /**
     * The server parameter's GDPR flag; setContext passes it to AdManager's privacy settings,
     * which the ad request sends.
     */
    public static boolean gdprApplicable;

    private AdSdk() {
    }

    /**
     * True when the text is a JSON object with a non-empty APP_ID and SECURITY_KEY; these are then
     * kept in appId and securityKey. Anything else returns false and keeps the previous values.
     *
     * @param context the adapter's context (not read)
     */
    public static boolean parseServerParameters(Context context, String serverParameters) {
        try {
            // Because Throwable is caught below, null text or text that is not a JSON object also
            // returns false.
            JSONObject json = new JSONObject(serverParameters);
            // Missing keys default to empty and values are trimmed, so "  " fails the check and "
            // abc " is kept as "abc".
            String id = json.optString("APP_ID", "").trim();
            String key = json.optString("SECURITY_KEY", "").trim();
            if (!StringUtils.isNotEmpty(id) || !StringUtils.isNotEmpty(key)) {
                Logger.warn("Server parameter without APP_ID or SECURITY_KEY");
                return false;
            }
            // Both fields are set only after both values pass, so a rejected parameter never
            // leaves one field new and the other old.
            appId = id;
            securityKey = key;
            return true;
        } catch (Throwable t) {
            Logger.warn("Server parameter is not a JSON object: " + serverParameters);
            return false;
        }
    }

    /**
     * True once SdkManager.init has succeeded: AdManager holds an app id and key and the session
     * has started.
     */
    public static boolean isInitialized() {
        return StringUtils.isConfigValid() && SessionManager.getSessionId() != null;
    }

    /**
     * The context that AdManager requests and shows the next ads from, and the GDPR flag.
     */
    public static void setContext(Context context) {
        AdManager.getInstance().setContext(context);
        AdManager.getInstance().getPrivacySettings().setGdprApplicable(gdprApplicable);
    }
}
