/*
 * Collects device, network, screen and location facts, mostly as strings, and keeps process-wide
 * location tracking state. Several getters return an empty string or false whenever the AdManager
 * config reports restricted mode. Location state lives in shared static fields.
 * startLocationTracking sets the manager and the active flag, then registers a network-provider
 * listener on the main thread; the listener stores each fix in lastLocation and unregisters itself
 * once stopLocationTracking has cleared the flag. getLastKnownLocation refreshes lastLocation from
 * the provider cache, and getAddressJson reverse-geocodes a location into JSON.
 */
package app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import logging.Logger;
import manager.AdManager;

public class DeviceInfo {
    /**
     * Last fix seen, written by the listener and by getLastKnownLocation. It persists between
     * calls, so getLastKnownLocation can return an older value when a fresh lookup is not allowed.
     */
    public static Location lastLocation;
    /**
     * Non-null while a listener is registered or about to be; startLocationTracking checks it to
     * avoid registering a second one.
     */
    public static LocationListener s_oLocationListener;
    public static LocationManager s_oLocationManager;
    /**
     * Set true by startLocationTracking and false by stopLocationTracking; the listener reads it
     * on each update to decide whether to remove itself.
     */
    public static boolean locationActive;

    public DeviceInfo() {}

    /**
     * Returns Wifi or Cell for those active network types, and Unknown for any other type, no
     * active network, a missing service or a thrown error.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return "Unknown";
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Type 1 is Wi-Fi, type 0 is mobile.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wifi";
            }
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Cell";
            }
        } catch (Throwable e) {
            Logger.exception(e);
        }
        return "Unknown";
    }

    /**
     * Empty string when there is no telephony service or no operator name; otherwise the name as
     * the system reports it.
     */
    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        if (telephonyManager == null) {
            return "";
        }
        String operatorName = telephonyManager.getNetworkOperatorName();
        if (operatorName != null) {
            return operatorName;
        }
        return "";
    }

    /**
     * Restricted mode blanks this, like the package name and app version; otherwise it is the
     * release string, such as "13".
     */
    public static String getOsVersion() {
        boolean restricted = AdManager.getInstance().getConfig().isRestricted();
        if (restricted) {
            return "";
        }
        return Build.VERSION.RELEASE;
    }

    public static String getPackageName(Context context) {
        boolean restricted = AdManager.getInstance().getConfig().isRestricted();
        if (restricted) {
            return "";
        }
        String packageName = context.getPackageName();
        if (packageName != null) {
            return packageName;
        }
        return "";
    }

    /**
     * Empty when restricted or when the package lookup throws; versionName itself can be null when
     * the package sets none.
     */
    public static String getAppVersion(Context context) {
        boolean restricted = AdManager.getInstance().getConfig().isRestricted();
        String version = "";
        if (restricted) {
            return "";
        }
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.exception(e);
        }
        return version;
    }

    /**
     * Uses the system display metrics, width first, for example "1080X2400". Unlike getScreenWidth
     * and getScreenHeight, it subtracts no insets.
     */
    public static String getScreenResolution() {
        return Resources.getSystem().getDisplayMetrics().widthPixels + "X" + Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Masks out the size bits of screenLayout; LARGE or XLARGE counts as Tablet, while SMALL,
     * NORMAL and UNDEFINED count as Phone.
     */
    public static String getDeviceType(Context context) {
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "Tablet" : "Phone";
    }

    /**
     * Avoids repeating the maker: manufacturer "abc" with model "Z5" gives "Abc Z5", and model
     * "abc Z5" also gives "Abc Z5". The prefix check is case-sensitive.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return DeviceInfo.capitalize(model);
        }
        return DeviceInfo.capitalize(manufacturer) + " " + model;
    }

    public static String getBatteryLevel(Context context) {
        // A null receiver returns the sticky battery intent without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int level = intent != null ? intent.getIntExtra("level", -1) : 0;
        int scale = intent != null ? intent.getIntExtra("scale", -1) : 0;
        // Level over scale as a whole percent, truncated: level 45 of scale 100 gives "45". With
        // no intent both are 0, and 0/0 is NaN, which the int cast turns into "0".
        return String.valueOf((int) ((float) level / scale * 100F));
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Every class check runs, and a later match overwrites an earlier one, so when the first and
     * last classes both load the result is Unity_Android; with none it stays Native_Android.
     */
    public static String getFrameworkName() {
        String framework = "Native_Android";
        try {
            Class.forName("com.facebook.react.ReactActivity");
            framework = "React_Android";
        } catch (Throwable e) {
        }
        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            framework = "Cordova_Android";
        } catch (Throwable e) {
        }
        try {
            Class.forName("com.unity3d.player.UnityPlayerActivity");
            framework = "Unity_Android";
        } catch (Throwable e) {
        }
        return framework;
    }

    public static String getDensityBucket(Context context) {
        // Upper bounds are inclusive: density 2.0 is XHDPI, 2.625 is XXHDPI, and anything at or
        // below 0 or above 4.0 is UNKNOWN.
        float density = context.getResources().getDisplayMetrics().density;
        if (density > 0F && density <= 0.75) {
            return "LDPI";
        }
        if (density > 0.75 && density <= 1.0) {
            return "MDPI";
        }
        if (density > 1.0 && density <= 1.5) {
            return "HDPI";
        }
        if (density > 1.5 && density <= 2.0) {
            return "XHDPI";
        }
        if (density > 2.0 && density <= 3.0) {
            return "XXHDPI";
        }
        if (density > 3.0 && density <= 4.0) {
            return "XXXHDPI";
        }
        return "UNKNOWN";
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Before API 30 this is the default display's height in pixels. From API 30 it is the window
     * bounds minus navigation-bar and cutout insets, counted even when hidden: bounds 2400 high
     * with insets of 80 top and 60 bottom give "2260".
     */
    public static String getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        if (windowManager == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return "" + metrics.heightPixels;
        }
        WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
        Insets insets = windowMetrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int horizontalInsets = insets.right + insets.left;
        int verticalInsets = insets.top + insets.bottom;
        Rect bounds = windowMetrics.getBounds();
        return Integer.toString(new Size(bounds.width() - horizontalInsets, bounds.height() - verticalInsets).getHeight());
    }

    /**
     * Same approach as getScreenHeight on the horizontal axis: bounds 1080 wide with 40 px left
     * and right insets give "1000".
     */
    public static String getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        if (windowManager == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return "" + metrics.widthPixels;
        }
        WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
        Insets insets = windowMetrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int horizontalInsets = insets.right + insets.left;
        int verticalInsets = insets.top + insets.bottom;
        Rect bounds = windowMetrics.getBounds();
        return Integer.toString(new Size(bounds.width() - horizontalInsets, bounds.height() - verticalInsets).getWidth());
    }

    /**
     * Before API 30 this is the physical horizontal dpi as a float, for example "409.432". From
     * API 30 it is the integer densityDpi, such as "440", so the format depends on the API level.
     */
    public static String getXdpi(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            if (windowManager == null) {
                return "";
            }
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return "" + metrics.xdpi;
        }
        return Integer.toString(context.getResources().getConfiguration().densityDpi);
    }

    /**
     * Mirrors getXdpi for the vertical axis; from API 30 both return the same densityDpi.
     */
    public static String getYdpi(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            if (windowManager == null) {
                return "";
            }
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return "" + metrics.ydpi;
        }
        return Integer.toString(context.getResources().getConfiguration().densityDpi);
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reports the tracking flag, not whether the system location setting is on; isLocationActive
     * returns the same field.
     */
    public static boolean isLocationEnabled() {
        return DeviceInfo.locationActive;
    }

    /**
     * Outside an incoming IPC call this checks the app's own grant.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Restricted mode denies location whatever the grants; otherwise either coarse or fine
     * permission is enough.
     */
    public static boolean canAccessLocation(Context context) {
        boolean restricted = AdManager.getInstance().getConfig().isRestricted();
        if (!restricted) {
            if (DeviceInfo.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
                return true;
            }
            return DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return false;
            }
            // Before API 29 only a connected Wi-Fi, mobile or WiMAX active network counts, so
            // types such as Ethernet return false. From API 29 any active network declaring
            // internet capability counts, whether validated or not.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    // Type 1 is Wi-Fi, 0 is mobile, 6 is WiMAX.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    }
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return true;
                    }
                    if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.FROYO && networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                        return true;
                    }
                }
            } else {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                // Capability 12 is internet access.
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
        return false;
    }

    public static boolean isLocationActive() {
        return DeviceInfo.locationActive;
    }

    public static LocationManager getLocationManager() {
        return DeviceInfo.s_oLocationManager;
    }

    /**
     * Sets the manager and the flag at once on the caller's thread, then posts listener creation
     * to the main looper, because requestLocationUpdates without a Looper argument needs a thread
     * that has one. Without location access it does nothing.
     */
    public static void startLocationTracking(final Context context) {
        try {
            if (DeviceInfo.canAccessLocation(context)) {
                DeviceInfo.s_oLocationManager = (LocationManager) context.getSystemService("location");
                // Tracking is on until stopLocationTracking clears the flag.
                DeviceInfo.locationActive = true;
                // Calling start again after stop, before any update arrives, sets the flag back
                // and keeps the existing listener registered.
                if (DeviceInfo.s_oLocationListener == null) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A second start posted before this one ran finds the listener set.
                            if (DeviceInfo.s_oLocationListener != null) return;
                            DeviceInfo.setLocationListener(new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    try {
                                        Logger.debug("onLocationChanged " + location.toString() + ":" + location.getLongitude() + location.getLatitude());
                                        DeviceInfo.setLastLocation(location);
                                        // The listener removes itself on the first update after
                                        // locationActive becomes false; stopLocationTracking only
                                        // clears that flag. A later start registers a new one.
                                        if (!DeviceInfo.isLocationEnabled()) {
                                            DeviceInfo.getLocationManager().removeUpdates(this);
                                            DeviceInfo.setLocationListener(null);
                                        }
                                    } catch (Throwable e) {
                                        Logger.warning("Could not remove the location listener");
                                    }
                                }

                                @Override
                                public void onProviderDisabled(String provider) {
                                    Logger.debug("onProviderDisabled" + provider);
                                }

                                @Override
                                public void onProviderEnabled(String provider) {
                                    Logger.debug("onProviderEnabled" + provider);
                                }

                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                    Logger.debug("onStatusChanged" + provider);
                                }
                            });

                            try {
                                // Requests network-provider fixes at most every 120000 ms (two
                                // minutes) and only after 500 m of movement. Failures, such as a
                                // revoked permission, are logged.
                                DeviceInfo.getLocationManager().requestLocationUpdates("network", 120000L, 500F, DeviceInfo.getLocationListener());
                            } catch (Throwable e) {
                                Logger.exception(e);
                            }
                        }
                    });
                }
            }
        } catch (Throwable e) {
            Logger.error("Error in getting location", e);
        }
    }

    /**
     * Replaces lastLocation with the network provider's cached fix, which may be null. If access
     * is denied, the manager is missing or the lookup throws, the stored value is returned
     * unchanged.
     */
    public static Location getLastKnownLocation(Context context) {
        try {
            if (DeviceInfo.canAccessLocation(context)) {
                LocationManager locationManager = (LocationManager) context.getSystemService("location");
                DeviceInfo.s_oLocationManager = locationManager;
                if (locationManager != null) {
                    try {
                        DeviceInfo.lastLocation = locationManager.getLastKnownLocation("network");
                    } catch (Exception e) {
                        Logger.exception(e);
                    }
                    if (DeviceInfo.lastLocation != null) {
                        Logger.debug("Last Location " + DeviceInfo.lastLocation.toString() + ": Longitude: " + DeviceInfo.lastLocation.getLongitude() + " Latitude: " + DeviceInfo.lastLocation.getLatitude());
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error("Error in getting location", e);
        }
        return DeviceInfo.lastLocation;
    }

    /**
     * Uppercases only the first character: "abc" becomes "Abc", "Abc" returns as is, and null or
     * empty gives an empty string.
     */
    public static String capitalize(String text) {
        if (text != null && text.length() != 0) {
            char first = text.charAt(0);
            if (Character.isUpperCase(first)) {
                return text;
            }
            return Character.toUpperCase(first) + text.substring(1);
        }
        return "";
    }

    /**
     * Only clears the flag, and only when access is allowed and a listener exists. The listener
     * keeps receiving updates until the next one arrives and it unregisters itself.
     */
    public static void stopLocationTracking(Context context) {
        if (DeviceInfo.canAccessLocation(context) && DeviceInfo.s_oLocationListener != null) {
            DeviceInfo.locationActive = false;
        }
    }

    public static Location setLastLocation(Location location) {
        DeviceInfo.lastLocation = location;
        return location;
    }

    public static LocationListener getLocationListener() {
        return DeviceInfo.s_oLocationListener;
    }

    public static LocationListener setLocationListener(LocationListener listener) {
        DeviceInfo.s_oLocationListener = listener;
        return listener;
    }

    /**
     * Reverse-geocodes to at most one address, blocking while the geocoder works. It returns "{}"
     * for a null location, no match, or an error before any field is set.
     */
    public static String getAddressJson(Context context, Location location) {
        JSONObject result = new JSONObject();
        if (location != null) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // place is the text before the first comma of the first address line: for "X,
                    // Y, Z" it is "X".
                    String[] parts = address.getAddressLine(0).split(",");
                    // org.json drops a key whose put value is null, so absent address parts are
                    // omitted rather than written as null.
                    result.put("pin", address.getPostalCode());
                    result.put("country", address.getCountryName());
                    result.put("countryCode", address.getCountryCode());
                    result.put("state", address.getAdminArea());
                    result.put("city", address.getLocality());
                    result.put("locality", address.getSubLocality());
                    result.put("area", address.getSubAdminArea());
                    if (address.getPremises() != null) {
                        result.put("premise", address.getPremises());
                    }
                    if (address.getFeatureName() != null) {
                        result.put("feature", address.getFeatureName());
                    }
                    if (parts.length > 0) {
                        result.put("place", parts[0]);
                    }
                }
            } catch (Throwable e) {
                Logger.exception(e);
            }
        }
        return result.toString();
    }
}
