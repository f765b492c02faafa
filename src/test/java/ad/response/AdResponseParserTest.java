/*
 * Feeds JSON built in each test to AdResponseParser's three entry points. extractAdMarkup reads a
 * status envelope whose others is an object, copies format fields into the given AdConfig, and
 * throws AdException with a fixed message or the server's message. parseAdResponse turns an others
 * array into a CampaignAd and also writes process-wide state in AdSettings and AdManager.
 * parseNativeAd reads a native object nested as text under content.
 */
package ad.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.error.AdException;
import ad.model.CampaignAd;
import ad.model.NativeAd;
import app.settings.AdSettings;
import config.AdConfig;
import constants.VideoEvent;
import format.AdFormat;
import manager.AdManager;
import nativead.NativeAdSpec;
import network.AdNetworkInfo;
import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class AdResponseParserTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdNetworkInfo inHouse = new AdNetworkInfo("Tellalin", true);

    /**
     * Status and message vary per call while the others object is fixed, and ad_format is the only
     * field changed: 0, 1 or 5 in the tests.
     */
    private static String envelope(String status, String message, int adFormat) throws Exception {
        JSONObject others = new JSONObject().put("ad_format", adFormat).put("response_format", 2)
                .put("incent", true).put("adm", "<VAST/>");
        return new JSONObject().put("status", status).put("message", message).put("others", others).toString();
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that returns normally
     * escapes the catch and fails the test. Any thrown exception must be an AdException with
     * exactly this message.
     */
    private static void assertRefused(String response, AdConfig config, String message) {
        try {
            AdResponseParser.extractAdMarkup(response, config);
            fail("expected AdException");
        } catch (Exception e) {
            assertTrue(e instanceof AdException);
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void extractAdMarkupReadsEnvelopeAndRefusesWrongFormats() throws Exception {
        AdConfig config = new AdConfig();
        // Status "1" with ad_format 0 returns adm unchanged and writes VIDEO, response_format 2
        // and incent into the config passed in.
        assertEquals("<VAST/>", AdResponseParser.extractAdMarkup(envelope("1", "ok", 0), config));
        assertEquals(AdFormat.VIDEO, config.adFormat);
        assertEquals(2, config.responseFormat);
        assertTrue(config.incent);

        // Status "0" is refused with the server's message. Ad formats 1 and 5 are refused with
        // fixed texts even though their status is "1".
        assertRefused(envelope("0", "No fill for screen", 0), new AdConfig(), "No fill for screen");
        assertRefused(envelope("1", "", 1), new AdConfig(), "Banner screenId called for full screen ad.");
        assertRefused(envelope("1", "", 5), new AdConfig(), "Native screenId called for full screen ad.");
    }

    @Test
    public void parseAdResponseBuildsCampaign() throws Exception {
        // The one complete card: its clickTracking array becomes the card's end-card click
        // tracker, and its calendar fields become a calendar event.
        JSONObject card = new JSONObject().put("id", "c1").put("url", "http://127.0.0.1/end.html")
                .put("creativeType", "text/html").put("fallback_url", "http://127.0.0.1/fb.png")
                .put("type", "calendar").put("title", "Launch").put("start_time", "2030-01-02 10:00")
                .put("clicks", new JSONObject().put("clickThrough", "http://127.0.0.1/ct")
                        .put("clickTracking", new JSONArray().put("http://127.0.0.1/cc")));
        // The second card has no url and is dropped, which is why only one card is expected.
        // extra_actions is JSON text whose click_tracker is JSON text again, and the start tracker
        // carries spaces that the parser trims.
        JSONObject other = new JSONObject()
                .put("campaign_form_type", "interstitial").put("campaign_form_url", "http://127.0.0.1/form")
                .put("offer_id", "777").put("offer_title", "Offer").put("video_time", "00:00:30")
                .put("cards", new JSONArray().put(card).put(new JSONObject().put("id", "nourl")))
                .put("trackers", new JSONObject().put("start", new JSONArray().put(" http://127.0.0.1/start ")))
                .put("extra_actions", new JSONArray().put(new JSONObject().put("action", "install")
                        .put("icon", "http://127.0.0.1/i.png").put("click_tracker", "[\"http://127.0.0.1/x\"]")).toString())
                .put("nielsen_key", "k").put("nielsen_url", "u").put("nielsen_ci", "ci").put("nielsen_ca", "ca")
                .put("isOMIDEnabled", "1")
                .put("omid_vendors", new JSONArray().put(new JSONObject().put("vendorKey", "iab")))
                .put("interstitial_creative", "<div>[TELLALIN_SESSION_ID]</div>")
                .put("additional_web_settings", new JSONObject().put("can_zoom", true));
        // blocked_category and invalid_cached_offerids sit beside others at the top level. They go
        // to AdSettings and to AdManager.expiredOffers, where the comma-separated ids split into
        // 11 and 12.
        String response = new JSONObject().put("status", "1").put("message", "")
                .put("blocked_category", "IAB25").put("invalid_cached_offerids", "11,12")
                .put("others", new JSONArray().put(other)).toString();
        AdConfig config = new AdConfig();

        // The id generated here is what the parser puts in place of the session-id placeholder in
        // interstitial_creative, so it is generated before parsing.
        String sessionId = SessionManager.generateUuid().toString();
        CampaignAd ad = AdResponseParser.parseAdResponse(response, context, inHouse, config);

        assertEquals("777", ad.getOfferId());
        // video_time "00:00:30" becomes 30 under the "seconds" key.
        assertEquals(Integer.valueOf(30), ad.getVideoDuration().get("seconds"));
        assertEquals(1, ad.getCards().size());
        assertEquals("http://127.0.0.1/fb.png", ad.getCards().get(0).getFallbackUrl());
        assertEquals("Launch", ad.getCards().get(0).getCalendarEvent().getTitle());
        assertEquals("http://127.0.0.1/cc", ad.getCards().get(0).getTrackers()
                .get(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getKey()).get(0).getUrl());
        assertEquals("http://127.0.0.1/start", ad.getTrackers().get("start").get(0).getUrl());
        // The extra action has no offer id of its own and takes the campaign's 777.
        assertEquals("777", ad.getExtraActions().get(0).getOfferId());
        assertEquals("http://127.0.0.1/x", ad.getExtraActions().get(0).getClickTrackers().get(0).getUrl());
        assertEquals("ci", ad.getNielsenData().getCi());
        // isOMIDEnabled arrives as the string "1" and reads as true.
        assertTrue(ad.isOmidEnabled());
        assertEquals("iab", ad.getOmidVendors().get(0).getVendorKey());
        assertEquals("<div>" + sessionId + "</div>", ad.getInterstitialCreative());
        // No skip offset is sent, giving 0. canAutoPlay is also absent from the response yet comes
        // out true, while canZoom comes from additional_web_settings.
        assertEquals(0f, ad.getSkipOffset(), 0f);
        assertTrue(ad.canZoom);
        assertTrue(ad.canAutoPlay);
        assertEquals("IAB25", AdSettings.getInstance().getBlockedAdCategories());
        assertTrue(AdManager.expiredOffers.contains("11") && AdManager.expiredOffers.contains("12"));
    }

    @Test
    public void parseAdResponseWithoutCampaignThrowsServerMessage() throws Exception {
        // With status "0" and an empty others array, the server message becomes the exception's
        // message.
        String response = new JSONObject().put("status", "0").put("message", "No campaign")
                .put("others", new JSONArray()).toString();
        try {
            AdResponseParser.parseAdResponse(response, context, inHouse, new AdConfig());
            fail("expected AdException");
        } catch (AdException e) {
            assertEquals("No campaign", e.getMessage());
        }
    }

    private static JSONObject asset(String key, JSONObject value) throws Exception {
        return new JSONObject().put(key, value);
    }

    @Test
    public void parseNativeAdReadsAssetsAndTrackers() throws Exception {
        JSONObject nat = new JSONObject()
                .put("assets", new JSONArray()
                        .put(asset("title", new JSONObject().put("text", "Title")))
                        .put(asset("img", new JSONObject().put("type", 1).put("url", "http://127.0.0.1/icon.png")))
                        .put(asset("img", new JSONObject().put("type", 3).put("url", "http://127.0.0.1/main.png").put("w", "300")))
                        .put(asset("data", new JSONObject().put("type", 2).put("value", "Body")))
                        .put(asset("data", new JSONObject().put("type", 3).put("value", "4.5")))
                        .put(asset("data", new JSONObject().put("type", 12).put("value", "Install"))))
                .put("link", new JSONObject().put("url", "http://127.0.0.1/click")
                        .put("clicktrackers", new JSONArray().put("http://127.0.0.1/ct")))
                .put("imptrackers", new JSONObject().put("imptrackers", new JSONArray().put("http://127.0.0.1/imp")))
                .put("eventtrackers", new JSONArray()
                        .put(new JSONObject().put("event", 2).put("method", 1).put("url", "http://127.0.0.1/view"))
                        .put(new JSONObject().put("event", 555).put("method", 2).put("url", "http://127.0.0.1/omid.js")
                                .put("ext", new JSONObject().put("vendorKey", "vendor"))));
        // The native object goes in as a string under content, so the parser reads JSON inside
        // JSON; others only supplies the offer id.
        String response = new JSONObject().put("content", new JSONObject().put("native", nat).toString())
                .put("others", new JSONArray().put(new JSONObject().put("offer_id", "55"))).toString();
        AdConfig config = new AdConfig();
        config.adFormat = AdFormat.NATIVE;
        config.nativeSpec = new NativeAdSpec();

        NativeAd ad = (NativeAd) AdResponseParser.parseNativeAd(response, context, inHouse, config);

        // Asset types map as the assertions show: img 1 to the icon, img 3 to the main image with
        // w kept as the string "300", data 2 to the description, data 3 to a float rating of 4.5,
        // and data 12 to the call to action.
        assertEquals("Title", ad.title);
        assertEquals("http://127.0.0.1/icon.png", ad.iconImage.url);
        assertEquals("300", ad.mainImage.width);
        assertEquals("Body", ad.description);
        assertEquals(4.5f, ad.rating, 0f);
        assertEquals("Install", ad.cta);
        assertEquals("55", ad.getOfferId());
        assertEquals("http://127.0.0.1/click", ad.clickUrl);
        // The link's clicktrackers become view-click trackers, and the imptrackers array, nested
        // in an object of the same name, becomes impression trackers.
        assertEquals("http://127.0.0.1/ct", ad.trackers.get(VideoEvent.VIDEO_EVENT_VIEW_CLICK.getKey()).get(0).getUrl());
        assertEquals("http://127.0.0.1/imp", ad.trackers.get(VideoEvent.VIDEO_EVENT_IMPRESSION.getKey()).get(0).getUrl());
        // Event tracker 2 with method 1 becomes a viewable-impression tracker. Tracker 555 with
        // method 2 and a vendorKey becomes an OMID vendor script and turns OMID on.
        assertEquals("http://127.0.0.1/view",
                ad.trackers.get(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION.getKey()).get(0).getUrl());
        assertTrue(ad.isOmidEnabled());
        assertEquals("http://127.0.0.1/omid.js", ad.getOmidVendors().get(0).getJavascriptResourceUrl());

        // Requiring a main image makes a title-only response come back as null rather than throw,
        // even with no others array.
        config.nativeSpec.mainImageRequired = 1;
        JSONObject titleOnly = new JSONObject().put("assets", new JSONArray().put(asset("title", new JSONObject().put("text", "T"))));
        String noMainImage = new JSONObject().put("content", new JSONObject().put("native", titleOnly).toString()).toString();
        assertNull(AdResponseParser.parseNativeAd(noMainImage, context, inHouse, config));
    }
}
