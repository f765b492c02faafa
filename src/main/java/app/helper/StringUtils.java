package app.helper;

import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import logging.Logger;
import manager.AdManager;

/**
 * Small text checks and the SDK's common helpers.
 */
public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim());
    }

    public static boolean isSet(String value) {
        return isNotEmpty(value);
    }

    public static boolean isUrl(String value) {
        return isNotEmpty(value) && (URLUtil.isHttpUrl(value) || URLUtil.isHttpsUrl(value));
    }

    /**
     * The SDK is configured when AdManager holds an app id and a security key.
     */
    public static boolean isConfigValid() {
        AdManager manager = AdManager.getInstance();
        return isNotEmpty(manager.getAppId()) && isNotEmpty(manager.getPublisherKey());
    }

    /**
     * Starts the intent, as a new task when the context is not an activity. Returns false when no
     * activity could take it.
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Logger.error("Could not start activity", t);
            return false;
        }
    }
}
