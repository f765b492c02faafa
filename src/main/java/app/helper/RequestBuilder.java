/*
 * Builds ad request data by turning URL templates into finished request strings, swapping
 * bracketed placeholders for device, app, privacy, session and ad values; it also builds a plain
 * query string and a native-ad JSON request. Each fill...Macros method replaces its own
 * placeholders first and then calls fillCommonMacros, which in turn calls applyAdMacros with no
 * VAST ad. Because of that order, caller-specific values land before the common pass would blank
 * the same placeholders. The do-not-track flag from the privacy settings is read by
 * fillCommonMacros, fillAdMacros, buildQueryString and applyAdMacros, and empties tracking-related
 * values. Values are encoded through urlEncode or QueryUtils.encodeValue, and most failures are
 * logged and become empty strings rather than being thrown.
 */
package app.helper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import ad.response.AdResponseParser;
import app.vast.VastAd;
import manager.AdManager;
import config.AdConfig;
import format.AdFormat;
import logging.Logger;
import session.SessionManager;
import nativead.NativeAdSpec;
import app.settings.AdSettings;
import settings.EventData;

public class RequestBuilder {

    /**
     * Returns the integer placed in [SDK_VIDEO_PLACEMENT_TYPE]. Native configs get 4; others get 6
     * or 0, depending on the screen orientation declared for the ad activity component and the
     * device's current orientation. Any error, and any context that is neither an Activity nor an
     * Application, gives 0.
     */
    public static int getOrientationCode(Context context, AdConfig config) {

        // Native formats return before any package manager lookup, so they do not depend on the ad
        // activity being declared.
        if(AdFormat.NATIVE == config.adFormat)
            return 4;

        try {
            // Other context types stop here with 0, without querying the package manager.
            if(!(context instanceof Activity) && !(context instanceof Application))
                return 0;

            // determine orientation declared for the ad activity in the manifest
            int orientation = context.getPackageManager().getActivityInfo(new ComponentName(context, "com.tellalin.sdk.TellalinAdActivity"), 0).screenOrientation;

            // Any of the four landscape values skips to return 0. For other values, USER, NOSENSOR
            // or LOCKED while the device is currently landscape also give 0. PORTRAIT, or USER
            // while the device is portrait, gives 6.
            if((orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) && (orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) && (orientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)) {
                // orientation not fixed by the manifest: use the current one
                if(((orientation == ActivityInfo.SCREEN_ORIENTATION_USER) || (orientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) || (orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED))
                        && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return 0;
                }
                return 6;
            }
            return 0;
        }
        catch (Throwable t){
            // getActivityInfo throws NameNotFoundException when the component is not declared;
            // that error, and any other, is logged and mapped to 0.
            Logger.error(t);
            return 0;
        }
    }

    /**
     * Returns the current time stamp.
     *
     * @return String containing time stamp, or an empty string if it could not be formatted.
     */
    public static String getIsoTimestamp() {
        try {
            // The XXX letters write an ISO 8601 offset with a colon, such as 14:05:09.123+05:30,
            // or Z when the offset is zero. Locale.ENGLISH keeps the output independent of the
            // device language.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
            // The default zone makes the written offset match the device's own time zone.
            dateFormat.setTimeZone(TimeZone.getDefault());
            return dateFormat.format(new Date());
        }
        catch (Throwable th){
            // Reached when constructing or formatting with the first pattern throws. The
            // fallback's Z letter writes the offset without a colon, e.g. +0530 instead of +05:30.
            Logger.warn("Could not replace time in proper format");
            // fall back to a pattern with a plain RFC 822 zone offset
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getDefault());
                return dateFormat.format(new Date());
            }
            catch (Throwable th1){
                Logger.warn("Could not replace time in proper format");
                // When both patterns fail, callers such as the [TIMESTAMP] macro receive an empty
                // string.
                return "";
            }
        }
    }

    /**
     * Format milli second to hours : minute : second . milli_second
     * @param milis
     * @return formated time like hours : minute : second . milli_second
     */
    public static String formatDuration(long milis){
        // Zero and negative inputs skip formatting and return "".
        String retunValue = "";
        if(milis > 0){
            try{
                // Each field subtracts the whole larger units already counted. For 3,723,004 ms
                // that gives 1 h; 62 − 60 = 2 min; 3,723 − 3,720 = 3 s; and 3,723,004 − 3,723,000
                // = 4 ms, producing "01:02:03.004". %02d is only a minimum width, so 100 or more
                // hours print with three or more digits.
                retunValue = String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                        TimeUnit.MILLISECONDS.toHours(milis),
                        TimeUnit.MILLISECONDS.toMinutes(milis) -  TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milis)),
                        TimeUnit.MILLISECONDS.toSeconds(milis) -  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milis)),
                        TimeUnit.MILLISECONDS.toMillis(milis) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(milis)));
            }catch (Throwable t){
                // A formatting error is logged and the initial empty string is returned.
                Logger.error(t);
            }
        }
        return retunValue;
    }

    /**
     * Method to fill app id, token, time stamp and other common macros
     *
     * @return String with common macros
     */
    public static String fillCommonMacros(Context context, String template) {
        // Stays "" if hashing throws, so [SDK_TOKEN] is then filled with an empty value.
        String md5Token = "";
        // Read once and used for every blanking choice below, including the regex pass near the
        // end.
        boolean doNotTrack = AdManager.getInstance().getPrivacySettings().isDoNotTrack();
        // This exact string is both hashed into the token and placed in [SDK_TIMESTAMP], so the
        // two always agree within one call.
        String timeStamp = Long.toString(DeviceInfo.getCurrentTimeMillis());
        String udid = AdSettings.getInstance().getUdid();
        // generate hash key from device id, timestamp, and publisher key
        try {
            // The hash input is udid, timestamp and the publisher key from AdManager, concatenated
            // in that order without separators.
            String hashKey = udid + timeStamp + AdManager.getInstance().getPublisherKey();
            md5Token = Hashing.hash(hashKey);
            Logger.debug("md5_token id " + md5Token);
        } catch (Exception e) {
            Logger.error(e);
        }

        // String.replace swaps every occurrence of a placeholder, not just the first.
        String str = template.replace("[SDK_TIMESTAMP]", urlEncode(timeStamp))
                .replace("[SDK_APP_ID]", urlEncode(AdManager.getInstance().getAppId()))
                .replace("[SDK_UD_ID]", urlEncode(udid))
                .replace("[SDK_TOKEN]", urlEncode(md5Token));

        int networkType;
        // Only a network type equal to "Wifi", ignoring case, gives 1; any other value gives 0.
        if (DeviceInfo.getNetworkType(context).equalsIgnoreCase("Wifi")) {
            networkType = 1;
        } else {
            networkType = 0;
        }

        // Under do-not-track the device-derived placeholders in this chain become empty. The
        // personal-data placeholders here are emptied in every case, and [SDK_PAGE] is always "1".
        // A caller that needs [SDK_SEX] or [SDK_AGE] filled must replace them before this method
        // runs.
        str = str.replace("[SDK_RESOLUTION]", doNotTrack ? "":urlEncode(Integer.toString(networkType)))
                .replace("[SDK_CACHED_OFFER_IDS]", urlEncode(AdAnalytics.getCachedOfferIds(context)))
                .replace("[SDK_ANDROID_ID]", "")
                .replace("[SDK_CONNECTION_TYPE]", doNotTrack ? "":urlEncode(DeviceInfo.getNetworkType(context)))
                .replace("[SDK_OPT_USER_ID]", doNotTrack ? "":urlEncode(AdSettings.getInstance().getOptUserId()))
                .replace("[SDK_PAGE]", "1")
                .replace("[SDK_MAC_ADDRESS]", "")
                .replace("[SDK_MOBILE_NO]", "")
                .replace("[SDK_EMAIL_ADDRESS]", "")
                .replace("[SDK_SCREEN_DENSITY_X]", doNotTrack ? "":urlEncode(DeviceInfo.getXdpi(context)))
                .replace("[SDK_SCREEN_DENSITY_Y]", doNotTrack ? "":urlEncode(DeviceInfo.getYdpi(context)))
                .replace("[SDK_SCREEN_DENSITY_CATEGORY]",  doNotTrack ? "":urlEncode(DeviceInfo.getDensityBucket(context)))
                .replace("[SDK_MATURITY_RATING]", "")
                .replace("[SDK_ASSET_VALUE]", "")
                .replace("[SDK_PUB_META]", "")
                .replace("[SDK_SOURCE]", "")
                .replace("[SDK_NAME]", "")
                .replace("[SDK_AGE]", "")
                .replace("[SDK_SEX]", "")
                .replace("[SDK_LOCATION]", "")
                .replace("[SDK_MARITAL_STATUS]", "")
                .replace("[SDK_BIRTHDAY]", "")
                .replace("[SDK_FACEBOOK_ID]", "")
                .replace("[SDK_TWITTER_HANDLE]", "")
                .replace("[SDK_EDUCATION]", "")
                .replace("[SDK_NATIONALITY]", "");

        UUID sessionId = SessionManager.getSessionId();
        // Without a session the placeholder is still replaced, with an encoded empty string.
        str = str.replace("[SDK_SESSION_ID]", urlEncode(sessionId != null ? sessionId.toString(): ""));
        str = str.replace("[SDK_ENCODED_PUB_PARAMS]", urlEncode(AdManager.getInstance().getEncodedPubParams()));
        // The GDPR placeholders get "true" or "false" even under do-not-track.
        str = str.replace("[SDK_GDPR_APPLICABLE]", urlEncode(Boolean.toString(AdManager.getInstance().getPrivacySettings().isGdprApplicable())));
        str = str.replace("[SDK_GDPR_CONSENT]", urlEncode(Boolean.toString(AdManager.getInstance().getPrivacySettings().getGdprConsent())));

        if(doNotTrack) {
            str = str.replaceFirst("\\bos_version=.*?(&|$)", "os_version=&");
            str = str.replaceFirst("\\bapp_version=.*?(&|$)", "app_version=&");
            str = str.replaceFirst("\\bapp_bundle_name=.*?(&|$)", "app_bundle_name=&");
            str = str.replaceFirst("\\badvertisingID=.*?(&|$)", "advertisingID=&");
            str = str.replaceFirst("\\blimitedTracking=.*?(&|$)", "limitedTracking=&");
            str = str.replaceFirst("\\bdevice_type=.*?(&|$)", "device_type=&");
            str = str.replaceFirst("\\bcarrier_name=.*?(&|$)", "carrier_name=&");
            str = str.replaceFirst("\\bdevice_model=.*?(&|$)", "device_model=&");
            str = str.replaceFirst("\\blanguage=.*?(&|$)", "language=&");
            str = str.replaceFirst("\\bip=.*?(&|$)", "ip=&");
            str = str.replaceFirst("\\bappName=.*?(&|$)", "appName=&");
            str = str.replaceFirst("\\bua=.*?(&|$)", "ua=&");
            str = str.replaceFirst("\\bapp_storeurl=.*?(&|$)", "app_storeurl=&");
        }

        // With a null VAST ad only the device-level macros are filled. The VAST-specific
        // placeholders stay in the string, and [CLIENTUA] gets the fixed player string.
        str = applyAdMacros(str, context, null);

        return str;
    }

    /**
     * Builds the base query string directly, not from a template. The order is fixed: token,
     * timestamp, udid and app id, then device, app, location, session and GDPR parameters.
     */
    public static String buildQueryString(Context context, String publisherId, String publisherKey) {
        StringBuilder builder = new StringBuilder();
        boolean doNotTrack = AdManager.getInstance().getPrivacySettings().isDoNotTrack();
        // An invalid config aborts before any values are read, and the caller gets "".
        if(!StringUtils.isConfigValid()) {
            Logger.error("failed to prepare request string, invalid example-config!");
            return  "";
        }

        // The same timestamp string is sent as the timestamp parameter and hashed into the token.
        String timeStamp = Long.toString(DeviceInfo.getCurrentTimeMillis());
        String udid = AdSettings.getInstance().getUdid();
        String hashKey;
        String md5Token = "";
        // Same token scheme as fillCommonMacros, but it uses the publisherKey argument instead of
        // the key held by AdManager.
        hashKey = udid + timeStamp + publisherKey;
        try {
            md5Token = Hashing.hash(hashKey);
            Logger.debug("md5_token id " + md5Token);
        } catch (Exception e) {
            Logger.error(e);
        }
        // The token is appended first, so it is the only parameter whose name has no leading &.
        QueryUtils.appendParam(builder, "token=", md5Token);
        QueryUtils.appendParam(builder, "&timestamp=", timeStamp);
        QueryUtils.appendParam(builder, "&udid=", udid);
        QueryUtils.appendParam(builder, "&appId=", publisherId);

        String ad_settings_os_version = doNotTrack ? "" : DeviceInfo.getOsVersion();
        QueryUtils.appendParam(builder, "&os_version=", ad_settings_os_version);

        String ad_settings_app_version = doNotTrack ? "" : DeviceInfo.getAppVersion(context);
        QueryUtils.appendParam(builder, "&app_version=", ad_settings_app_version);

        // device_id is always passed as an empty value, whatever the do-not-track flag.
        QueryUtils.appendParam(builder, "&device_id=", "");

        String ad_settings_app_bundle_name = doNotTrack ? "" : DeviceInfo.getPackageName(context);
        QueryUtils.appendParam(builder, "&app_bundle_name=", ad_settings_app_bundle_name);

        QueryUtils.appendParam(builder, "&sdk_version=", "8.2.0");

        // The advertising id and limited-tracking flag are blanked under do-not-track, like the
        // other device fields.
        String ad_settings_sdk_google_id = doNotTrack ? "" : AdSettings.getInstance().getAdvertisingId();
        QueryUtils.appendParam(builder, "&advertisingID=", ad_settings_sdk_google_id);

        String ad_settings_sdk_google_tracking_limit = doNotTrack ? "" : Boolean.toString(AdSettings.getInstance().isLimitedTracking());
        QueryUtils.appendParam(builder, "&limitedTracking=", ad_settings_sdk_google_tracking_limit);

        String ad_settings_sdk_device_type= doNotTrack ? "" : DeviceInfo.getDeviceType(context);
        QueryUtils.appendParam(builder, "&device_type=", ad_settings_sdk_device_type);

        // Under do-not-track each device field below is passed to appendParam as an empty string.
        String ad_settings_sdk_network_type = doNotTrack ? "" : DeviceInfo.getNetworkType(context);
        QueryUtils.appendParam(builder, "&connection_type=", ad_settings_sdk_network_type);

        String ad_settings_sdk_density_x = doNotTrack ? "" : DeviceInfo.getXdpi(context);
        QueryUtils.appendParam(builder, "&screen_density_x=", ad_settings_sdk_density_x);

        String ad_settings_sdk_density_y = doNotTrack ? "" : DeviceInfo.getYdpi(context);
        QueryUtils.appendParam(builder, "&screen_density_y=", ad_settings_sdk_density_y);

        String res_y = doNotTrack ? "" : DeviceInfo.getScreenHeight(context);
        QueryUtils.appendParam(builder, "&sheight=", res_y);

        String res_x = doNotTrack ? "" : DeviceInfo.getScreenWidth(context);
        QueryUtils.appendParam(builder, "&swidth=", res_x);

        String ad_settings_sdk_carrier_name = doNotTrack ? "" : DeviceInfo.getNetworkOperatorName(context);
        QueryUtils.appendParam(builder, "&carrier_name=", ad_settings_sdk_carrier_name);

        String ad_settings_sdk_density_category = doNotTrack ? "" : DeviceInfo.getDensityBucket(context);
        QueryUtils.appendParam(builder, "&screen_density_category=", ad_settings_sdk_density_category);

        String ad_settings_sdk_device_model = doNotTrack ? "" : DeviceInfo.getDeviceModel();
        QueryUtils.appendParam(builder, "&device_model=", ad_settings_sdk_device_model);

        String ad_settings_language = doNotTrack ? "" : DeviceInfo.getLanguageCode();
        QueryUtils.appendParam(builder, "&language=", ad_settings_language);

        String ad_settings_optional_user_id = doNotTrack ? "" : AdSettings.getInstance().getOptUserId();
        QueryUtils.appendParam(builder, "&opt_userid=", ad_settings_optional_user_id);

        // optional gps field
        String lat = "";
        String lon = "";
        String address = "";
        // Location is looked up only when tracking is allowed. With no last known location, lat,
        // long and address are all passed as empty strings.
        if(!doNotTrack) {
            Location location = DeviceInfo.getLastKnownLocation(context);
            if(location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
                // The address text comes from DeviceInfo.getAddressJson for the same location as
                // the coordinates.
                address = DeviceInfo.getAddressJson(context, location);
            }
        }
        QueryUtils.appendParam(builder, "&lat=", lat);
        QueryUtils.appendParam(builder, "&long=", lon);
        QueryUtils.appendParam(builder, "&address=", address);

        // append session id, if available
        UUID sessionId = SessionManager.getSessionId();
        // Unlike the GDPR parameters, sessionId is left out entirely when no session exists.
        if(null != sessionId)
            QueryUtils.appendParam(builder, "&sessionId=", sessionId.toString());

        // The booleans become "true" or "false" through string concatenation, so these two are
        // present even under do-not-track.
        QueryUtils.appendParam(builder, "&gdpr_applicable=", AdManager.getInstance().getPrivacySettings().isGdprApplicable()+"");
        QueryUtils.appendParam(builder, "&gdpr_consent=", AdManager.getInstance().getPrivacySettings().getGdprConsent()+"");

        return builder.toString();
    }

    /**
     * Method to fill url and offer id macros
     *
     * @param str         String having macros
     * @param url         value for [SDK_URL]
     * @param offerId     value for [SDK_OFFER_ID]
     * @return String with common macros
     */
    public static String fillUrlAndOfferMacros(Context context, String str, String url, String offerId) {
        // add destination macros
        str = str.replace("[SDK_URL]", StringUtils.isNotEmpty(url) ? urlEncode(url) : "")
                .replace("[SDK_OFFER_ID]", (StringUtils.isNotEmpty(offerId) ? urlEncode(offerId) : ""));
        // fill common macros
        str = fillCommonMacros(context, str);
        // Empty url or offerId values give empty placeholders. The result has also passed through
        // the full common pass, including the do-not-track regex blanking.
        return str;
    }

    /**
     * jsonArray must not be null. The array goes in as URL-encoded JSON text.
     */
    public static String fillNetworkEventMacros(Context context, String str, JSONArray jsonArray) {
        // add network event macro
        str = str.replace("[SDK_NETWORK_EVENT_COUNT]", urlEncode(jsonArray.toString()));
        // Logs the raw JSON beside its encoded form. For example, [1,2] encodes to %5B1%2C2%5D,
        // which is the text the placeholder received.
        Logger.debug("Checking array data " + jsonArray.toString() + " after encoding " + urlEncode(jsonArray.toString()));

        // fill common macros
        str = fillCommonMacros(context, str);
        return str;
    }

    /**
     * Fills screen, location, battery, placement-type and 360 placeholders from the config and the
     * device, appends two extra parameters, and then runs the common pass.
     */
    public static String fillAdMacros(Context context, String str, AdConfig config) {
        boolean doNotTrack = AdManager.getInstance().getPrivacySettings().isDoNotTrack();
        // Screen sizes are empty under do-not-track. Otherwise a nonzero configured size is used
        // as-is and 0 means the device screen size. For example, screenWidth 320 gives "320",
        // while 0 gives the encoded device width.
        str = str.replace("[SDK_SCREEN_ID]", urlEncode(config.screenId))
                .replace("[SDK_SCREEN_WIDTH]", doNotTrack ? "":(config.screenWidth == 0) ? urlEncode(DeviceInfo.getScreenWidth(context)) : "" + config.screenWidth)
                .replace("[SDK_SCREEN_HEIGHT]", doNotTrack ? "":(config.screenHeight == 0) ? urlEncode(DeviceInfo.getScreenHeight(context)) : "" + config.screenHeight)
                .replace("[SDK_INCENT]", "")
                .replace("[SDK_PRE_ROLL]", urlEncode("1"))
                .replace("[SDK_IGA_TYPE]", urlEncode("0"));

        // optional gps field
        String lat = "";
        String lon = "";
        String address = "";
        // Same location rule as buildQueryString, but the results go into placeholders and are
        // URL-encoded, so the address arrives percent-encoded.
        if(!doNotTrack) {
            Location location = DeviceInfo.getLastKnownLocation(context);
            if(location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
                address = DeviceInfo.getAddressJson(context, location);
            }
        }

        // [SDK_ARS], [SDK_PRE_ROLL] and [SDK_IGA_TYPE] are fixed values. The battery level and the
        // 360 flag are filled even under do-not-track.
        str = str.replace("[SDK_LAT]", urlEncode(lat))
                .replace("[SDK_LON]", urlEncode(lon))
                .replace("[SDK_ADDRESS]", urlEncode(address))
                .replace("[SDK_ARS]", urlEncode("0"))
                .replace("[SDK_BATTERY_LEVEL]", urlEncode(DeviceInfo.getBatteryLevel(context)))
                .replace("[SDK_VIDEO_PLACEMENT_TYPE]", urlEncode(Integer.toString(getOrientationCode(context, config))))
                .replace("[SDK_360_SUPPORTED]", urlEncode(Boolean.toString(AdResponseParser.is360Available())));

        // Native requests skip ecs=1. The parameter is joined with &, so str must already be a
        // query string for the result to parse.
        if(AdFormat.NATIVE != config.adFormat) {
            str = str + "&ecs=1";
        }

        // cleartext traffic policy is available from android 6.0
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Appends "true" or "false" from the app's cleartext traffic policy; below API 23 the
            // parameter is absent.
            str = str + "&server_https=" + NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }

        // fill common macros
        str = fillCommonMacros(context, str);
        // The appended parameters come before the common pass, so its do-not-track regexes also
        // scan them.
        return str;
    }

    public static String fillEventMacros(Context context, String str, EventData eventData) {
        // Event fields go in first because fillCommonMacros would otherwise blank [SDK_SEX] and
        // [SDK_AGE]. Any field that isNotEmpty rejects yields an empty value.
        str = str.replace("[SDK_SEX]", StringUtils.isNotEmpty(eventData.getSex()) ? urlEncode(eventData.getSex()) : "")
                .replace("[SDK_AGE]", StringUtils.isNotEmpty(eventData.getAge()) ? urlEncode(eventData.getAge()) : "")
                .replace("[SDK_OFFER_ID]", StringUtils.isNotEmpty(eventData.getOfferId()) ? urlEncode(eventData.getOfferId()) : "")
                .replace("[SDK_REASON]", StringUtils.isNotEmpty(eventData.getReason()) ? urlEncode(eventData.getReason()) : "")
                .replace("[SDK_WATCH_TIME]", StringUtils.isNotEmpty(eventData.getWatchTime()) ? urlEncode(eventData.getWatchTime()) : "");

        // fill common macros
        str = fillCommonMacros(context, str);
        return str;
    }

    /**
     * URL-encode the trimmed value provided
     *
     * @param value value to encode
     * @return encoded value, or an empty string on failure
     */
    public static String urlEncode(String value) {
        try {
            // Trimming happens before encoding, so leading and trailing spaces vanish and inner
            // spaces become +; " a b " gives "a+b". A null value makes trim throw, and the catch
            // turns that into "".
            return URLEncoder.encode(value.trim(), "UTF-8");
        } catch (Exception ex) {
            // log exception
            Logger.error("Could not add  to request with value ", ex);
            // returning empty string in case of exception
            return "";
        }
    }

    /**
     * Method to replace ad related macros with values
     *
     * @param urlString String having macros
     * @param context   Context object of the application
     * @param vastAd    Object from which values are fetched
     * @return String after replacing ad related macros
     */
    public static String applyAdMacros(String urlString, Context context, VastAd vastAd) {
        // Each placeholder is checked with contains before its value is computed, so absent macros
        // cost no location, screen or settings lookups.
        boolean doNotTrack = AdManager.getInstance().getPrivacySettings().isDoNotTrack();
        // [BLOCKEDADCATEGORIES] blocked ad categories
        if (urlString.contains("[BLOCKEDADCATEGORIES]")) {
            String blockedAdCategoryString = AdSettings.getInstance().getBlockedAdCategories();
            // This method encodes with QueryUtils.encodeValue rather than urlEncode, so values
            // here do not pass through urlEncode's trimming.
            blockedAdCategoryString = QueryUtils.encodeValue(blockedAdCategoryString);
            urlString = urlString.replace("[BLOCKEDADCATEGORIES]", blockedAdCategoryString);
        }

        // This block and the other VAST blocks below run only when a VastAd is given; with null,
        // their placeholders stay in the string unchanged.
        if(null != vastAd) {
            // [TRANSACTIONID] transaction id of the served ad
            if (urlString.contains("[TRANSACTIONID]")) {
                String adTransactionId = vastAd.trackId;
                adTransactionId = QueryUtils.encodeValue(adTransactionId);
                urlString = urlString.replace("[TRANSACTIONID]", adTransactionId);
            }
        }

        // [TIMESTAMP] current time stamp
        if (urlString.contains("[TIMESTAMP]")) {
            // Uses the formatted local time from getIsoTimestamp, unlike [SDK_TIMESTAMP], which
            // carries DeviceInfo.getCurrentTimeMillis as a number.
            String timeStamp = getIsoTimestamp();
            timeStamp = QueryUtils.encodeValue(timeStamp);
            urlString = urlString.replace("[TIMESTAMP]", timeStamp);
        }

        // [PLAYERSIZE] The width and height of the player.
        if (urlString.contains("[PLAYERSIZE]")) {
            String width = DeviceInfo.getScreenWidth(context);
            String height = DeviceInfo.getScreenHeight(context);
            // For example, a 1080 by 1920 screen gives "1080,1920" before encoding.
            String playerSize = width + "," + height;
            playerSize = QueryUtils.encodeValue(playerSize);
            urlString = urlString.replace("[PLAYERSIZE]", playerSize);
        }

        // [CACHEBUSTING] random number
        if (urlString.contains("[CACHEBUSTING]")) {
            // Math.random is in [0, 1), so the value runs from 0 to 99,999,998 and changes on each
            // call.
            long cacheBusting = (long) (Math.random() * 99999999);
            urlString = urlString.replace("[CACHEBUSTING]", Long.toString(cacheBusting));
        }

        // [ADTYPE] The type of ad shown
        if (urlString.contains("[ADTYPE]")) {
            // [ADTYPE] is always "Video" and [IFATYPE] always "aaid", whatever the ad.
            urlString = urlString.replace("[ADTYPE]", "Video");
        }

        // [IFA] advertising id of the device
        if (urlString.contains("[IFA]")) {
            // The advertising id is read here regardless of the do-not-track flag.
            String adId = AdSettings.getInstance().getAdvertisingId();
            urlString = urlString.replace("[IFA]", adId);
        }

        // [IFATYPE] Type of the advertising id
        if (urlString.contains("[IFATYPE]")) {
            urlString = urlString.replace("[IFATYPE]", "aaid");
        }

        // With no VastAd, [CLIENTUA] gets this fixed player string. Only when an ad is given does
        // the later block fill it from vastAd.clientUa, because here the placeholder is already
        // gone.
        if(null == vastAd) {
            // [CLIENTUA] user-agent of the player making the video ad calls.
            if (urlString.contains("[CLIENTUA]")) {
                String clientUa = "ExampleAndroidPlayer/8.2.0 ExampleVastPlugin/8.2.0";
                clientUa = QueryUtils.encodeValue(clientUa);
                urlString = urlString.replace("[CLIENTUA]", clientUa);
            }
        }

        // [SERVERSIDE] 0 for client-side ad requests
        if (urlString.contains("[SERVERSIDE]")) {
            // [SERVERSIDE] is always "0".
            urlString = urlString.replace("[SERVERSIDE]", "0");
        }

        // [DEVICEUA] Device user agent string.
        if (urlString.contains("[DEVICEUA]")) {
            // The device user agent comes from the JVM http.agent system property.
            String defaultUserAgent = System.getProperty("http.agent");
            defaultUserAgent = QueryUtils.encodeValue(defaultUserAgent);
            urlString = urlString.replace("[DEVICEUA]", defaultUserAgent);
        }

        if(null != vastAd) {

            // [UNIVERSALADID] universal ad id
            if (urlString.contains("[UNIVERSALADID]")) {
                // Joins the ad's platform and device type with a single space.
                String adId = vastAd.platform + " " + vastAd.deviceType;
                adId = QueryUtils.encodeValue(adId);
                urlString = urlString.replace("[UNIVERSALADID]", adId);
            }

            // [SERVERUA] server user agent
            if (urlString.contains("[SERVERUA]")) {
                String serverUa = vastAd.serverUa;
                serverUa = QueryUtils.encodeValue(serverUa);
                urlString = urlString.replace("[SERVERUA]", serverUa);
            }

            // [DEVICEIP] IP address of the device
            if (urlString.contains("[DEVICEIP]")) {
                String deviceIp = vastAd.deviceIp;
                deviceIp = QueryUtils.encodeValue(deviceIp);
                urlString = urlString.replace("[DEVICEIP]", deviceIp);
            }

            // [ADSERVINGID] ad serving id
            if (urlString.contains("[ADSERVINGID]")) {
                // [ADSERVINGID] and [TRANSACTIONID] both take vastAd.trackId.
                String adServingId = vastAd.trackId;
                adServingId = QueryUtils.encodeValue(adServingId);
                urlString = urlString.replace("[ADSERVINGID]", adServingId);
            }
        }

        // [OMIDPARTNER] OM SDK partner
        if(null != vastAd) {
            if (urlString.contains("[OMIDPARTNER]")) {
                String omidPartner = vastAd.omidPartner;
                omidPartner = QueryUtils.encodeValue(omidPartner);
                urlString = urlString.replace("[OMIDPARTNER]", omidPartner);
            }
        }

        if(null != vastAd) {
            // [PLAYERCAPABILITIES] capabilities of the video player
            if (urlString.contains("[PLAYERCAPABILITIES]")) {
                String playerCapability = vastAd.playerCapability;
                playerCapability = QueryUtils.encodeValue(playerCapability);
                urlString = urlString.replace("[PLAYERCAPABILITIES]", playerCapability);
            }

            // [INVENTORYSTATE] inventory state of the impression request
            if (urlString.contains("[INVENTORYSTATE]")) {
                String inventoryState = vastAd.inventoryState;
                inventoryState = QueryUtils.encodeValue(inventoryState);
                urlString = urlString.replace("[INVENTORYSTATE]", inventoryState);
            }

            // [GDPRCONSENT] GDPR consent string
            if (urlString.contains("[GDPRCONSENT]")) {
                String gdprConsent = vastAd.gdprConsent;
                gdprConsent = QueryUtils.encodeValue(gdprConsent);
                urlString = urlString.replace("[GDPRCONSENT]", gdprConsent);
            }

            // [VASTVERSIONS] VAST versions supported by the video player
            if (urlString.contains("[VASTVERSIONS]")) {
                String vastVersions = vastAd.vastVersions;
                vastVersions = QueryUtils.encodeValue(vastVersions);
                urlString = urlString.replace("[VASTVERSIONS]", vastVersions);
            }

            // [APIFRAMEWORKS] API frameworks supported by the video player
            if (urlString.contains("[APIFRAMEWORKS]")) {
                String apiFrameworks = vastAd.apiFrameworks;
                apiFrameworks = QueryUtils.encodeValue(apiFrameworks);
                urlString = urlString.replace("[APIFRAMEWORKS]", apiFrameworks);
            }

            // [VERIFICATIONVENDORS] verification vendors
            if (urlString.contains("[VERIFICATIONVENDORS]")) {
                String verificationVendors = vastAd.verificationVendors;
                verificationVendors = QueryUtils.encodeValue(verificationVendors);
                urlString = urlString.replace("[VERIFICATIONVENDORS]", verificationVendors);
            }

            // [CLIENTUA] user-agent of the player making the video ad calls.
            if (urlString.contains("[CLIENTUA]")) {
                String clientUa = vastAd.clientUa;
                clientUa = QueryUtils.encodeValue(clientUa);
                urlString = urlString.replace("[CLIENTUA]", clientUa);
            }

            // [EXTENSIONS] extensions supported by the player.
            if (urlString.contains("[EXTENSIONS]")) {
                String supportedExtension = vastAd.supportedExtension;
                supportedExtension = QueryUtils.encodeValue(supportedExtension);
                urlString = urlString.replace("[EXTENSIONS]", supportedExtension);
            }

            // [MEDIAMIME] selected media MIME type.
            if (urlString.contains("[MEDIAMIME]")) {
                String selectedMime = vastAd.mimeType;
                selectedMime = QueryUtils.encodeValue(selectedMime);
                urlString = urlString.replace("[MEDIAMIME]", selectedMime);
            }

            // [CLICKTYPE] type of click being reported
            if (urlString.contains("[CLICKTYPE]")) {
                String clickType = vastAd.clickType;
                clickType = QueryUtils.encodeValue(clickType);
                urlString = urlString.replace("[CLICKTYPE]", clickType);
            }

            // COPPA comes from the ad and GDPR from the privacy settings. Both give "COPPA,GDPR",
            // either alone gives its own name, and neither gives "". The comma is added only when
            // COPPA precedes GDPR.
            StringBuilder regulations = new StringBuilder("");
            if (vastAd.coppaEnabled) {
                regulations.append("COPPA");
            }

            // [REGULATIONS] comma-separated list of applicable regulations
            if (urlString.contains("[REGULATIONS]")) {
                if(AdManager.getInstance().getPrivacySettings().isGdprApplicable()) {
                    if(regulations.length() > 0) {
                        regulations.append(",");
                    }
                    regulations.append("GDPR");
                }

                String value = regulations.toString();
                value = QueryUtils.encodeValue(value);
                urlString = urlString.replace("[REGULATIONS]", value);
            }
        }

        // [LATLONG] comma-separated latitude and longitude.
        if (urlString.contains("[LATLONG]") && !doNotTrack) {
            String lat = "";
            String lon = "";
            Location location= DeviceInfo.getLastKnownLocation(context);
            if(location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
            }
            StringBuilder builder = new StringBuilder(lat);
            if(builder.length() > 0) {
                builder.append(",");
            }

            builder.append(lon);
            urlString = urlString.replace("[LATLONG]", QueryUtils.encodeValue(builder.toString()));
        }

        // [APPBUNDLE] App bundle name
        if (urlString.contains("[APPBUNDLE]")) {
            // The bundle name is filled here whatever the do-not-track flag.
            String packageName = DeviceInfo.getPackageName(context);
            packageName = QueryUtils.encodeValue(packageName);
            urlString = urlString.replace("[APPBUNDLE]", packageName);
        }

        // [LIMITADTRACKING] google limit ad tracking
        if (urlString.contains("[LIMITADTRACKING]")) {
            // Under do-not-track the placeholder becomes empty; otherwise it is "true" or "false"
            // from the stored limited-tracking setting.
            String limitAdTracking = !doNotTrack ? Boolean.toString(AdSettings.getInstance().isLimitedTracking()):"";
            urlString = urlString.replace("[LIMITADTRACKING]", limitAdTracking);
        }

        return urlString;
    }

    /**
     * Builds {"native": {...}} from config.nativeSpec, with request settings, an assets array and
     * two event trackers. The native key is put last, so an exception inside the try, including a
     * null nativeSpec, leaves the returned object empty.
     */
    public static JSONObject buildNativeRequest(AdConfig config) {
        NativeAdSpec nativeSpec = config.nativeSpec;
        JSONObject requestObject = new JSONObject();

        try {

            JSONObject nativeRequest = new JSONObject();
            nativeRequest.put("ver", nativeSpec.ver);
            nativeRequest.put("context", nativeSpec.context);
            nativeRequest.put("contextsubtype", nativeSpec.contextSubtype);

            nativeRequest.put("plcmttype", nativeSpec.placementType);
            nativeRequest.put("plcmtcnt", nativeSpec.placementCount);
            nativeRequest.put("seq", nativeSpec.sequence);

            nativeRequest.put("aurlsupport", nativeSpec.assetUrlSupport);
            nativeRequest.put("durlsupport", nativeSpec.durationUrlSupport);
            nativeRequest.put("privacy", nativeSpec.privacy);

            JSONArray assets = new JSONArray();
            // Assets are visited in id order 1 to 11, so the array follows the ids rather than the
            // order of the switch cases. Ids 2 and 11 are left out when their required value is
            // -1.
            for(int assetId = 1; assetId < 12; assetId++) {
                JSONObject asset = new JSONObject();
                switch (assetId) {
                    case 1:
                        asset.put("id", assetId);
                        asset.put("required", 1);

                        JSONObject title = new JSONObject();
                        title.put("len", nativeSpec.titleLength);
                        asset.put("title", title);
                        break;
                    case 2:
                        // A required value of -1 omits the icon asset: continue skips assets.put,
                        // so no partly filled object is added. Any other value is sent as the
                        // required flag.
                        if(config.nativeSpec.imageRequired != -1) {
                            asset.put("id", assetId);
                            asset.put("required", nativeSpec.imageRequired);

                            JSONObject icon = new JSONObject();
                            icon.put("type", 3);
                            icon.put("hmin", nativeSpec.iconMinHeight);
                            icon.put("wmin", nativeSpec.iconMinWidth);
                            asset.put("img", icon);
                        } else {
                            continue;
                        }
                        break;
                    case 11:
                        // Same -1 rule for the video asset, whose only MIME type is video/mp4 and
                        // whose durations come from the spec.
                        if(config.nativeSpec.videoRequired != -1) {
                            asset.put("id", assetId);
                            asset.put("required", config.nativeSpec.videoRequired);

                            JSONObject video = new JSONObject();
                            video.put("minduration", nativeSpec.videoMinDuration);
                            video.put("maxduration", nativeSpec.videoMaxDuration);

                            JSONArray mimes = new JSONArray();
                            mimes.put("video/mp4");
                            video.put("mimes", mimes);

                            // VAST 2.0 and VAST 3.0
                            JSONArray protocols = new JSONArray();
                            protocols.put(2);
                            protocols.put(3);
                            video.put("protocols", protocols);

                            asset.put("video", video);
                        } else {
                            continue;
                        }
                        break;
                    // Assets 3 through 10 are always sent with required set to 0.
                    case 3:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject image = new JSONObject();
                        image.put("type", 1);
                        image.put("hmin", nativeSpec.imageMinHeight);
                        image.put("wmin", nativeSpec.imageMinWidth);

                        asset.put("img", image);
                        break;
                    case 4:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject data = new JSONObject();
                        data.put("type", 1);
                        data.put("len", nativeSpec.descriptionLength);

                        asset.put("data", data);
                        break;
                    case 5:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject cta = new JSONObject();
                        cta.put("type", 2);
                        cta.put("len", nativeSpec.ctaLength);

                        asset.put("data", cta);
                        break;
                    case 6:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject rating = new JSONObject();
                        rating.put("type", 3);

                        asset.put("data", rating);
                        break;
                    case 7:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject likes = new JSONObject();
                        likes.put("type", 4);

                        asset.put("data", likes);
                        break;
                    case 8:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject downloads = new JSONObject();
                        downloads.put("type", 5);

                        asset.put("data", downloads);
                        break;
                    case 9:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject price = new JSONObject();
                        price.put("type", 6);

                        asset.put("data", price);
                        break;
                    case 10:
                        asset.put("id", assetId);
                        asset.put("required", 0);

                        JSONObject sponsored = new JSONObject();
                        sponsored.put("type", 12);
                        sponsored.put("len", nativeSpec.sponsoredLength);

                        asset.put("data", sponsored);
                        break;
                    default:
                        continue;
                }
                assets.put(asset);
            }

            nativeRequest.put("assets", assets);

            // Two trackers are sent, event 1 and event 2, each listing method 1.
            JSONArray eventTrackers = new JSONArray();
            JSONObject imprTracker = new JSONObject();
            imprTracker.put("event", 1);
            JSONArray methodArray = new JSONArray();
            methodArray.put(1);
            imprTracker.put("methods", methodArray);
            eventTrackers.put(imprTracker);

            JSONObject viewTracker = new JSONObject();
            viewTracker.put("event", 2);
            JSONArray viewMethodArray = new JSONArray();
            viewMethodArray.put(1);
            viewTracker.put("methods", viewMethodArray);
            eventTrackers.put(viewTracker);

            nativeRequest.put("eventtrackers", eventTrackers);

            requestObject.put("native", nativeRequest);

        } catch (Throwable t) {
            // Errors are logged and the object is still returned, never null; it is then {}
            // because native had not yet been added.
            Logger.error("Failed to create native request param", t);
        }

        return requestObject;
    }

    /**
     * An empty stats value leaves [SDK_STAT] empty; otherwise the stats text is URL-encoded before
     * the common pass runs.
     */
    public static String fillStatMacros(Context context, String str, String stats) {
        // add stat macro
        str = str.replace("[SDK_STAT]", StringUtils.isNotEmpty(stats) ? urlEncode(stats) : "");

        // fill common macros
        str = fillCommonMacros(context, str);
        return str;
    }

}
