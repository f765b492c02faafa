/*
 * Checks how the request builder turns shared state into query strings and filled macro templates.
 * That state comes from the AdManager and AdSettings singletons, DeviceInfo, and Robolectric
 * shadows for network, location and battery. Because the singletons keep their values between
 * tests, setUp resets every field a test changes. The tests read results through params, which
 * splits a query into a map of still-encoded values, and enc, which reproduces the builder's form
 * encoding. Covered paths are the signed device query, do-not-track blanking, URL, offer, event,
 * stat and ad macros, VAST ad macros with and without a VastAd, and the native request JSON.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.settings.AdSettings;
import app.vast.VastAd;
import config.AdConfig;
import format.AdFormat;
import manager.AdManager;
import nativead.NativeAdSpec;
import session.SessionManager;
import settings.EventData;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdManager manager = AdManager.getInstance();

    @Before
    public void setUp() {
        // Every singleton value set here is one that some test changes or asserts, so each test
        // starts from the same baseline.
        manager.setAppId("app1");
        manager.setPublisherKey("key1");
        manager.setEncodedPubParams("a=b");
        manager.getConfig().setRestricted(false);
        manager.getPrivacySettings().setDoNotTrack(false);
        manager.getPrivacySettings().setGdprApplicable(true);
        manager.getPrivacySettings().setGdprConsent(false);
        AdSettings settings = AdSettings.getInstance();
        settings.setUdid("udid1");
        settings.setAdvertisingId("ifa-1");
        settings.setLimitedTracking(true);
        settings.setOptUserId("user 1");
        settings.setBlockedCategory("IAB7,IAB8");
        // lastLocation is cleared so no value from an earlier test can take the place of the
        // shadowed location below.
        DeviceInfo.lastLocation = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wifi network is what makes connection_type and [SDK_CONNECTION_TYPE] come
        // out as "Wifi".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Only coarse location is granted, and the network provider is the only one given a last
        // known location (10.5, 20.25).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(10.5);
        location.setLongitude(20.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // The sticky broadcast gives level 45 on scale 100, which the battery macro reports as 45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
    }

    /**
     * Splits on "&", then on the first "=". An already encoded "=" such as a%3Db stays whole, and
     * a repeated key keeps its last value. A pair with no "=" makes indexOf return -1, so
     * substring throws.
     */
    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    /**
     * Form encoding turns a space into "+" and "/" into %2F, matching what the builder writes.
     */
    static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Test
    public void buildQueryStringSendsSignedDeviceAndLocationFields() throws Exception {
        // A fresh session UUID is created first so sessionId has a value to compare against.
        SessionManager.generateUuid();
        // "pub1" becomes appId, while the third argument is used only in the token.
        String query = RequestBuilder.buildQueryString(app, "pub1", "argKey");
        assertTrue(query.startsWith("token="));
        Map<String, String> p = params(query);
        // The token signs udid + timestamp + the key argument, not AdManager's key.
        assertEquals(Hashing.hash("udid1" + p.get("timestamp") + "argKey"), p.get("token"));
        assertEquals("pub1", p.get("appId"));
        assertEquals("udid1", p.get("udid"));
        assertEquals("8.2.0", p.get("sdk_version"));
        // device_id is always sent as an empty value.
        assertEquals("", p.get("device_id"));
        assertEquals("com.tellalin.sdk", p.get("app_bundle_name"));
        assertEquals("ifa-1", p.get("advertisingID"));
        assertEquals("true", p.get("limitedTracking"));
        assertEquals("Wifi", p.get("connection_type"));
        assertEquals(DeviceInfo.getScreenWidth(app), p.get("swidth"));
        // The space in "user 1" is form-encoded as "+".
        assertEquals("user+1", p.get("opt_userid"));
        assertEquals("10.5", p.get("lat"));
        assertEquals("20.25", p.get("long"));
        assertEquals(SessionManager.getSessionId().toString(), p.get("sessionId"));
        assertEquals("true", p.get("gdpr_applicable"));
        assertEquals("false", p.get("gdpr_consent"));

        manager.setPublisherKey(null);
        // With no publisher key the whole query is empty, not a partial one.
        assertEquals("", RequestBuilder.buildQueryString(app, "pub1", "argKey"));
    }

    @Test
    public void doNotTrackBlanksDeviceFields() throws Exception {
        // Do-not-track empties every device and location field checked below, but udid and the
        // GDPR flags are still sent.
        manager.getPrivacySettings().setDoNotTrack(true);
        Map<String, String> p = params(RequestBuilder.buildQueryString(app, "pub1", "argKey"));
        for (String name : new String[]{"os_version", "app_version", "app_bundle_name", "advertisingID", "limitedTracking",
                "device_type", "connection_type", "screen_density_x", "sheight", "swidth", "device_model", "language",
                "opt_userid", "lat", "long", "address"}) {
            assertEquals(name, "", p.get(name));
        }
        assertEquals("udid1", p.get("udid"));
        assertEquals("true", p.get("gdpr_applicable"));

        // Macros are blanked, values already in the query cleared, and [LATLONG] left in place.
        String filled = RequestBuilder.fillCommonMacros(app, "x?ct=[SDK_CONNECTION_TYPE]&r=[SDK_RESOLUTION]&device_ip=127.0.0.1"
                + "&ip=127.0.0.1&ua=abc&ll=[LATLONG]&lat=[LIMITADTRACKING]&app=[SDK_APP_ID]");
        // Tracing the template: ct and r are blanked. The value after device_ip survives while the
        // ones after ip and ua are emptied. lat= is emptied because [LIMITADTRACKING] is blanked,
        // and app gets app1.
        assertEquals("x?ct=&r=&device_ip=127.0.0.1&ip=&ua=&ll=[LATLONG]&lat=&app=app1", filled);

        AdConfig config = new AdConfig();
        config.screenId = "s1";
        config.screenWidth = 300;
        // screenWidth is set to 300, yet w still comes out empty under do-not-track, while sid
        // keeps s1.
        String ad = RequestBuilder.fillAdMacros(app, "w=[SDK_SCREEN_WIDTH]&h=[SDK_SCREEN_HEIGHT]&la=[SDK_LAT]&ad=[SDK_ADDRESS]&sid=[SDK_SCREEN_ID]", config);
        // fillAdMacros appends ecs=1 right after the filled template.
        assertTrue(ad, ad.startsWith("w=&h=&la=&ad=&sid=s1&ecs=1"));
    }

    @Test
    public void fillUrlAndOfferMacrosAlsoFillsCommonMacros() throws Exception {
        // Two cached offers make [SDK_CACHED_OFFER_IDS] the comma-joined "o1,o2", which is encoded
        // as o1%2Co2.
        OfferDatabase db = new OfferDatabase(app).open();
        db.insert("tbl_offer", 1, new String[]{"o1"});
        db.insert("tbl_offer", 1, new String[]{"o2"});
        db.close();

        String filled = RequestBuilder.fillUrlAndOfferMacros(app, "u=[SDK_URL]&o=[SDK_OFFER_ID]&app=[SDK_APP_ID]&t=[SDK_TIMESTAMP]"
                + "&tok=[SDK_TOKEN]&c=[SDK_CACHED_OFFER_IDS]&n=[SDK_RESOLUTION]&ct=[SDK_CONNECTION_TYPE]&age=[SDK_AGE]"
                + "&pp=[SDK_ENCODED_PUB_PARAMS]&ga=[SDK_GDPR_APPLICABLE]&ua=[CLIENTUA]", " http://a.test/x y ", null);
        Map<String, String> p = params(filled);
        assertEquals(enc("http://a.test/x y"), p.get("u"));
        assertEquals("", p.get("o"));
        assertEquals("app1", p.get("app"));
        // Here the token uses AdManager's publisher key, key1, not a key passed in by the caller.
        assertEquals(Hashing.hash("udid1" + p.get("t") + "key1"), p.get("tok"));
        assertEquals("o1%2Co2", p.get("c"));
        // [SDK_RESOLUTION] becomes "1" on this path.
        assertEquals("1", p.get("n"));
        assertEquals("Wifi", p.get("ct"));
        // [SDK_AGE] is emptied by the common macros when no event is given.
        assertEquals("", p.get("age"));
        // The stored pub params "a=b" are encoded again, so their "=" cannot split the pair in
        // params.
        assertEquals("a%3Db", p.get("pp"));
        assertEquals("true", p.get("ga"));
        // [CLIENTUA] is replaced with a fixed player user agent, URL-encoded.
        assertEquals(enc("ExampleAndroidPlayer/8.2.0 ExampleVastPlugin/8.2.0"), p.get("ua"));
    }

    @Test
    public void fillNetworkEventMacrosInsertsEncodedJson() {
        JSONArray events = new JSONArray().put(new JSONObject(Map.of("n", 1)));
        // The array's JSON text is URL-encoded into the macro, so brackets, braces, quotes and the
        // colon each become percent escapes.
        assertEquals("e=%5B%7B%22n%22%3A1%7D%5D&app=app1", RequestBuilder.fillNetworkEventMacros(app, "e=[SDK_NETWORK_EVENT_COUNT]&app=[SDK_APP_ID]", events));
    }

    @Test
    public void fillAdMacrosSendsScreenLocationBatteryAndPlacement() throws Exception {
        AdConfig config = new AdConfig();
        // The space in the screen id is form-encoded as "+".
        config.screenId = "screen 1";
        config.screenHeight = 480;
        String template = "s=[SDK_SCREEN_ID]&w=[SDK_SCREEN_WIDTH]&h=[SDK_SCREEN_HEIGHT]&i=[SDK_INCENT]&la=[SDK_LAT]&lo=[SDK_LON]"
                + "&b=[SDK_BATTERY_LEVEL]&pt=[SDK_VIDEO_PLACEMENT_TYPE]&v=[SDK_360_SUPPORTED]&app=[SDK_APP_ID]";
        String filled = RequestBuilder.fillAdMacros(app, template, config);
        // Tracing the template: no screenWidth is set, so w is the device width, while h is 480
        // from the config. i is empty, la and lo come from the shadowed location, b is 45, the
        // default placement type is 6 and v is false. ecs=1 and then server_https=true are
        // appended.
        assertEquals("s=screen+1&w=" + DeviceInfo.getScreenWidth(app) + "&h=480&i=&la=10.5&lo=20.25&b=45&pt=6&v=false&app=app1"
                + "&ecs=1&server_https=true", filled);

        // A native request always has placement type 4 and no ecs parameter.
        config.adFormat = AdFormat.NATIVE;
        filled = RequestBuilder.fillAdMacros(app, "pt=[SDK_VIDEO_PLACEMENT_TYPE]", config);
        // server_https=true is still appended even though ecs is dropped.
        assertEquals("pt=4&server_https=true", filled);
    }

    @Test
    public void fillEventMacrosKeepsEventValuesPastCommonMacros() {
        EventData event = new EventData();
        event.setSex("M");
        event.setAge("30");
        event.setReason("user closed");
        event.setWatchTime("");
        // Tracing the template: the event's age 30 survives, although [SDK_AGE] is blanked by the
        // common macros elsewhere. The reason's space becomes "+", the empty watch time stays
        // empty, and the offer id, never set, is empty.
        String filled = RequestBuilder.fillEventMacros(app, "s=[SDK_SEX]&a=[SDK_AGE]&o=[SDK_OFFER_ID]&r=[SDK_REASON]&w=[SDK_WATCH_TIME]&app=[SDK_APP_ID]", event);
        assertEquals("s=M&a=30&o=&r=user+closed&w=&app=app1", filled);
    }

    @Test
    public void fillStatMacrosEncodesStatsOrLeavesEmpty() {
        // The stat JSON text is URL-encoded whole into [SDK_STAT].
        assertEquals("st=%7B%22a%22%3A1%7D&app=app1", RequestBuilder.fillStatMacros(app, "st=[SDK_STAT]&app=[SDK_APP_ID]", "{\"a\":1}"));
        // A null stat empties the macro instead of leaving it in place.
        assertEquals("st=", RequestBuilder.fillStatMacros(app, "st=[SDK_STAT]", null));
    }

    @Test
    public void applyAdMacrosWithoutVastAdLeavesAdMacros() throws Exception {
        // With no VastAd, macros whose values would come from the ad are left as written.
        String filled = RequestBuilder.applyAdMacros("[BLOCKEDADCATEGORIES]|[TRANSACTIONID]|[ADTYPE]|[IFA]|[IFATYPE]|[SERVERSIDE]"
                + "|[LIMITADTRACKING]|[LATLONG]|[APPBUNDLE]|[REGULATIONS]|[CACHEBUSTING]|[CLIENTUA]", app, null);
        String[] v = filled.split("\\|");
        // The comma in the blocked categories is encoded as %2C.
        assertEquals("IAB7%2CIAB8", v[0]);
        assertEquals("[TRANSACTIONID]", v[1]);
        assertEquals("Video", v[2]);
        assertEquals("ifa-1", v[3]);
        assertEquals("aaid", v[4]);
        // [SERVERSIDE] is always 0 here, and [IFATYPE] is aaid.
        assertEquals("0", v[5]);
        assertEquals("true", v[6]);
        // Latitude and longitude are joined by a comma, encoded, in that order.
        assertEquals("10.5%2C20.25", v[7]);
        assertEquals("com.tellalin.sdk", v[8]);
        assertEquals("[REGULATIONS]", v[9]);
        // The cache buster is matched as one to eight digits, not an exact value.
        assertTrue(v[10].matches("\\d{1,8}"));
        assertEquals(enc("ExampleAndroidPlayer/8.2.0 ExampleVastPlugin/8.2.0"), v[11]);
    }

    @Test
    public void applyAdMacrosWithVastAdFillsItsValues() throws Exception {
        VastAd vastAd = new VastAd();
        vastAd.trackId = "t 1";
        vastAd.platform = "android";
        vastAd.deviceType = "phone";
        vastAd.clientUa = "Player/1";
        vastAd.mimeType = "video/mp4";
        vastAd.coppaEnabled = true;
        // A VastAd is given, so the macros it feeds are filled from its fields.
        String filled = RequestBuilder.applyAdMacros("[TRANSACTIONID]|[ADSERVINGID]|[UNIVERSALADID]|[CLIENTUA]|[MEDIAMIME]|[REGULATIONS]", app, vastAd);
        // Tracing the result: trackId "t 1" fills both [TRANSACTIONID] and [ADSERVINGID].
        // [UNIVERSALADID] is platform and deviceType joined by a space. [REGULATIONS] lists COPPA
        // from coppaEnabled and GDPR from the gdprApplicable flag set in setUp.
        assertEquals("t+1|t+1|android+phone|Player%2F1|video%2Fmp4|COPPA%2CGDPR", filled);

        vastAd.coppaEnabled = false;
        manager.getPrivacySettings().setGdprApplicable(false);
        // With both flags off, [REGULATIONS] becomes empty rather than staying as the macro text.
        assertEquals("", RequestBuilder.applyAdMacros("[REGULATIONS]", app, vastAd));
    }

    @Test
    public void buildNativeRequestListsAssetsLeavingOutMinusOne() throws Exception {
        AdConfig config = new AdConfig();
        // Without a nativeSpec the request is an empty JSON object.
        assertEquals("{}", RequestBuilder.buildNativeRequest(config).toString());

        config.nativeSpec = new NativeAdSpec();
        // -1 leaves an asset out entirely. The image asset has id 2, so 10 of the 11 ids remain.
        config.nativeSpec.imageRequired = -1;
        config.nativeSpec.videoRequired = 1;
        config.nativeSpec.titleLength = 40;
        JSONObject nat = RequestBuilder.buildNativeRequest(config).getJSONObject("native");
        assertEquals("1.2", nat.getString("ver"));
        JSONArray assets = nat.getJSONArray("assets");
        assertEquals(10, assets.length());
        for (int i = 0; i < assets.length(); i++) {
            assertFalse(assets.getJSONObject(i).getInt("id") == 2);
        }
        // The first asset is the title, and it carries titleLength as len.
        assertEquals(40, assets.getJSONObject(0).getJSONObject("title").getInt("len"));
        JSONObject video = assets.getJSONObject(9);
        assertEquals(11, video.getInt("id"));
        assertEquals(1, video.getInt("required"));
        assertEquals("[2,3]", video.getJSONObject("video").getJSONArray("protocols").toString());
        assertEquals(2, nat.getJSONArray("eventtrackers").length());

        config.nativeSpec.imageRequired = 1;
        config.nativeSpec.videoRequired = -1;
        // Reversing the flags keeps image id 2 and drops video id 11, so the last asset is id 10.
        assets = RequestBuilder.buildNativeRequest(config).getJSONObject("native").getJSONArray("assets");
        assertEquals(2, assets.getJSONObject(1).getInt("id"));
        assertEquals(10, assets.getJSONObject(assets.length() - 1).getInt("id"));
    }
}
