/*
 * Tests DeviceInfo's static helpers: network type, screen size, density bucket, battery level,
 * model name, an address JSON from a geocoder lookup, and the location calls that depend on
 * permissions and on AdManager's restricted flag. DeviceInfo keeps its location state in static
 * fields, so setUp clears them and unrestricts the config before each test. Location tracking
 * registers its listener through the main looper, so the tests idle the looper before checking.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import manager.AdManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Geocoder answering with a fixed list, since DeviceInfo builds its own instance. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Before
    public void setUp() {
        // One test switches the shared config to restricted, so every test starts unrestricted.
        AdManager.getInstance().getConfig().setRestricted(false);
        DeviceInfo.lastLocation = null;
        DeviceInfo.s_oLocationListener = null;
        DeviceInfo.s_oLocationManager = null;
        DeviceInfo.locationActive = false;
    }

    /**
     * Both wall time and elapsed-realtime are set to now, so the fix carries current timestamps.
     */
    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void networkTypeNamesWifiCellOrUnknown() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Wi-Fi reads as Wifi and mobile as Cell. Any other type, like Ethernet, and no active
        // network both read as Unknown.
        assertEquals("Wifi", DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals("Cell", DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, true));
        assertEquals("Unknown", DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Unknown", DeviceInfo.getNetworkType(app));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenSizeIsTheWindowInPixels() {
        // 360 dp at xhdpi's density of 2 gives 720 px wide, and 640 dp gives 1280 px high, both
        // returned as strings.
        assertEquals("720", DeviceInfo.getScreenWidth(app));
        assertEquals("1280", DeviceInfo.getScreenHeight(app));
    }

    @Test
    public void densityBucketUsesInclusiveUpperBounds() {
        // Each bucket includes its upper bound: 1.5 is HDPI and 3 is still XXHDPI. 4.5 is past the
        // top and 0 is below the lowest, so both are UNKNOWN.
        float[] densities = {0.75f, 1f, 1.5f, 2f, 2.625f, 3f, 4f, 4.5f, 0f};
        String[] buckets = {"LDPI", "MDPI", "HDPI", "XHDPI", "XXHDPI", "XXHDPI", "XXXHDPI", "UNKNOWN", "UNKNOWN"};
        for (int i = 0; i < densities.length; i++) {
            // The shared DisplayMetrics object is changed in place, so each pass sees the new
            // density.
            app.getResources().getDisplayMetrics().density = densities[i];
            assertEquals("density " + densities[i], buckets[i], DeviceInfo.getDensityBucket(app));
        }
    }

    @Test
    public void batteryLevelIsPercentOfScaleOrZeroWithoutBroadcast() {
        // With no sticky battery broadcast yet, the level is "0".
        assertEquals("0", DeviceInfo.getBatteryLevel(app));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 200));
        // 45 of a 200 scale is 22.5 percent, and the answer is "22", with the fraction dropped.
        assertEquals("22", DeviceInfo.getBatteryLevel(app));
    }

    @Test
    public void deviceModelPrefixesCapitalisedManufacturerUnlessModelStartsWithIt() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7");
        // Google is prefixed to Pixel 7 but not to a model that already starts with it, and
        // samsung is capitalised to Samsung.
        assertEquals("Google Pixel 7", DeviceInfo.getDeviceModel());
        ShadowBuild.setModel("Google Pixel");
        assertEquals("Google Pixel", DeviceInfo.getDeviceModel());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        assertEquals("Samsung SM-G991B", DeviceInfo.getDeviceModel());
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void addressJsonTakesTheFirstAddressAndSkipsNullFields() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Main St, Springfield, IL");
        address.setPostalCode("62701");
        address.setCountryName("United States");
        address.setCountryCode("US");
        address.setAdminArea("Illinois");
        address.setLocality("Springfield");
        FixedGeocoder.addresses = Collections.singletonList(address);

        // The JSON is built from the first Address the geocoder returns. place is the address
        // line's text before its first comma, giving 12 Main St.
        JSONObject json = new JSONObject(DeviceInfo.getAddressJson(app, location(39.8, -89.6)));
        assertEquals("62701", json.getString("pin"));
        assertEquals("United States", json.getString("country"));
        assertEquals("US", json.getString("countryCode"));
        assertEquals("Illinois", json.getString("state"));
        assertEquals("Springfield", json.getString("city"));
        assertEquals("12 Main St", json.getString("place"));
        assertTrue(!json.has("locality") && !json.has("premise") && !json.has("feature"));

        // No address line throws before any put; no location or no match gives {}.
        FixedGeocoder.addresses = Collections.singletonList(new Address(Locale.US));
        assertEquals("{}", DeviceInfo.getAddressJson(app, location(1, 2)));
        FixedGeocoder.addresses = Collections.emptyList();
        assertEquals("{}", DeviceInfo.getAddressJson(app, location(1, 2)));
        assertEquals("{}", DeviceInfo.getAddressJson(app, null));
    }

    @Test
    public void locationTrackingWithPermissionFollowsNetworkUpdatesUntilStopped() {
        // Only coarse permission is granted and the network provider is enabled, with a stored
        // last fix to read back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location last = location(10, 20);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        assertEquals(20.0, DeviceInfo.getLastKnownLocation(app).getLongitude(), 0);

        // Tracking registers one listener for the network provider. The idle lets work posted to
        // the main looper run before the listeners are counted.
        DeviceInfo.startLocationTracking(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        shadowOf(lm).simulateLocation(location(11, 21));
        shadowOf(Looper.getMainLooper()).idle();
        // Each update delivered to the listener replaces DeviceInfo.lastLocation.
        assertEquals(11.0, DeviceInfo.lastLocation.getLatitude(), 0);
        // Updates are asked for at most every two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        shadowOf(lm).simulateLocation(location(12, 22));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12.0, DeviceInfo.lastLocation.getLatitude(), 0);

        // Stopping only clears the flag: the next update is still taken, then the listener goes.
        DeviceInfo.stopLocationTracking(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        shadowOf(lm).simulateLocation(location(13, 23));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13.0, DeviceInfo.lastLocation.getLatitude(), 0);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // A later start registers a fresh listener, so stopping does not block tracking from
        // starting again.
        DeviceInfo.startLocationTracking(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void locationRefusedWithoutPermissionOrWhenRestricted() {
        // With both location permissions denied, the stored network fix is not returned and no
        // listener is created.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(10, 20));
        assertNull(DeviceInfo.getLastKnownLocation(app));
        DeviceInfo.startLocationTracking(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DeviceInfo.getLocationListener());

        // Fine alone is enough, but a restricted config refuses whatever is granted and keeps the
        // location stored before.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(DeviceInfo.canAccessLocation(app));
        // setLastLocation returns what it stored. The restricted read must give back that same
        // object, not the manager's 10,20 fix.
        Location stored = DeviceInfo.setLastLocation(location(1, 2));
        AdManager.getInstance().getConfig().setRestricted(true);
        assertSame(stored, DeviceInfo.getLastKnownLocation(app));
        // Restricted mode also keeps startLocationTracking from creating a listener, even with
        // fine permission granted.
        DeviceInfo.startLocationTracking(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DeviceInfo.getLocationListener());
    }
}
