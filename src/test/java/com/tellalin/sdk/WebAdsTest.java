/*
 * Robolectric tests for ads drawn in a WebView: VPAID script creatives, OMID verification set-up,
 * HTML companion end cards and JSON interstitials. Ads are parsed from VAST or JSON with the
 * shared "s1" config and started in the ad activity. A page event is simulated by passing a URL to
 * the WebView client's navigation hook. Scripts the fragment runs are read back as the shadow
 * WebView's last evaluated script. Trackers hit a TestServer, and listener calls are logged in
 * EventRecorder.
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tellalin.sdk.TellalinAdActivityTest.play;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.iab.omid.library.pokkt.Omid;

import ad.fragment.MraidCardFragment;
import ad.fragment.VpaidAdFragment;
import ad.response.AdResponseParser;
import app.helper.TestConfig;
import config.AdConfig;
import manager.AdManager;
import network.AdNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WebAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EventRecorder events = new EventRecorder();
    private final AdNetworkInfo networkInfo = new AdNetworkInfo("Tellalin", true);
    /**
     * The same config object is used for every parse and launch in a test; setUp gives it the "s1"
     * screen id.
     */
    private final AdConfig config = new AdConfig();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        config.screenId = "s1";
        AdManager.getInstance().setAdListener("s1", events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers no media info, so a test that plays video must add it to ShadowMediaPlayer itself.
     */
    private ActivityController<TellalinAdActivity> show(Serializable ad) {
        Intent intent = new Intent(app, TellalinAdActivity.class);
        intent.putExtra("AD_CAMPAIGN", ad);
        intent.putExtra("AD_CONFIG", config);
        intent.putExtra("AD_NETWORK_INFO", networkInfo);
        return Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
    }

    /**
     * Wraps the given creatives and extras in an InLine ad with an impression tracker at /t/imp.
     * The "U/" prefixes are rewritten to the server's base URL.
     */
    private ActivityController<TellalinAdActivity> showVast(String creativeAndExtras) throws Exception {
        String u = server.url("");
        String vast = "<VAST version=\"3.0\"><Ad id=\"v-1\"><InLine><AdSystem>t</AdSystem><AdTitle>T</AdTitle>"
                + "<Impression>" + u + "/t/imp</Impression>" + creativeAndExtras.replace("U/", u + "/") + "</InLine></Ad></VAST>";
        return show(AdResponseParser.parseVastResponse(vast, app, networkInfo, config));
    }

    /**
     * A 15 s linear ad whose only media file is a VPAID script and whose only tracker is close.
     * The verifications string is placed after the Creatives element.
     */
    private ActivityController<TellalinAdActivity> showVpaid(String verifications) throws Exception {
        return showVast("<Creatives><Creative><Linear><Duration>00:00:15</Duration><TrackingEvents>"
                + "<Tracking event=\"close\">U/t/close</Tracking></TrackingEvents><MediaFiles>"
                + "<MediaFile type=\"application/javascript\" apiFramework=\"VPAID\">U/vpaid.js</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives>" + verifications);
    }

    private static WebView webView(ActivityController<TellalinAdActivity> c) {
        return TellalinAdActivityTest.find(c.get().getWindow().getDecorView(), WebView.class);
    }

    /**
     * Sends a page event as the page does: a navigation that the fragment's client takes over.
     */
    private static void bridge(WebView webView, String url) {
        // A true result means the fragment's client took over the navigation. A URL it ignores
        // fails the test here.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
    }

    private static String lastScript(WebView webView) {
        // Holds only the most recent script, so each test checks it right after the action that
        // should produce it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void vpaidPlaysAtOnceWithoutVerificationAndReportsStartClickPauseAndSkip() throws Exception {
        ActivityController<TellalinAdActivity> c = showVpaid("");
        assertTrue(c.get().getFragmentManager().getFragments().get(0) instanceof VpaidAdFragment);
        WebView web = webView(c);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The loaded page must contain the VPAID media attribute and the literal isTagAUrl line,
        // with no unfilled "{{" markers left.
        assertTrue(page.contains("apiFramework=\"VPAID\"") && page.contains("var isTagAUrl = false;") && !page.contains("{{"));

        // With no verification, the player-ready event goes straight to playAd(). adStarted then
        // fires the impression and reports "displayed true".
        bridge(web, "pokktbridge://vjsPlayerReady");
        assertEquals("playAd()", lastScript(web));
        bridge(web, "pokktbridge://adStarted");
        assertEquals(1, server.hits("/t/imp"));
        assertEquals(List.of("displayed true"), events);

        // An ordinary http URL from the page counts as a click: it opens that URL, runs
        // adInteraction() and reports "clicked".
        bridge(web, server.url("/landing"));
        assertEquals(server.url("/landing"), shadowOf(c.get()).getNextStartedActivity().getDataString());
        assertEquals("adInteraction()", lastScript(web));
        assertTrue(events.contains("clicked"));

        // Activity pause and resume are forwarded to the page as pauseAd() and resumeAd().
        c.pause();
        assertEquals("pauseAd()", lastScript(web));
        c.resume();
        assertEquals("resumeAd()", lastScript(web));

        // A skip from the page fires the close tracker, finishes the activity and reports "closed
        // false".
        bridge(web, "pokktbridge://adSkipped");
        play(100);
        assertEquals(1, server.hits("/t/close"));
        assertTrue(c.get().isFinishing());
        assertEquals(List.of("displayed true", "clicked", "closed false"), events);
    }

    @Test
    public void vpaidWithVerificationStartsMeasurementBeforePlaying() throws Exception {
        // Sets the library's static active flag back to false, so this test sees activation happen
        // rather than state left over from an earlier test.
        java.lang.reflect.Field active = Omid.class.getDeclaredField("active");
        active.setAccessible(true);
        active.set(null, false);
        ActivityController<TellalinAdActivity> c = showVpaid("<AdVerifications><Verification vendor=\"iab\">"
                + "<JavaScriptResource>U/omid.js</JavaScriptResource><VerificationParameters>p=1</VerificationParameters>"
                + "</Verification></AdVerifications>");
        WebView web = webView(c);

        bridge(web, "pokktbridge://vjsPlayerReady");
        // With a verification present, player-ready starts an OMID session instead of playing. The
        // argument inside the parentheses is JSON whose first vendor mirrors the Verification
        // element.
        String script = lastScript(web);
        assertTrue(script, script.startsWith("initOMIDSession(") && script.endsWith(")"));
        JSONObject vendor = new JSONObject(script.substring("initOMIDSession(".length(), script.length() - 1))
                .getJSONArray("vendors").getJSONObject(0);
        assertEquals("iab", vendor.getString("vendorKey"));
        assertEquals(server.url("/omid.js"), vendor.getString("javascriptResourceUrl"));
        assertEquals("p=1", vendor.getString("verificationParameters"));
        // Activation may need both real time and main-looper work, so each of at most 20 rounds
        // sleeps 50 ms and advances the looper 100 ms.
        for (int i = 0; i < 20 && !Omid.isActive(); i++) {
            Thread.sleep(50);
            play(100);
        }
        assertTrue(Omid.isActive());

        bridge(web, "pokktbridge://omWrapperReady");
        assertEquals("playAd()", lastScript(web));
        // Evaluating an empty script clears the last-script value. A "playAd()" seen after
        // omWrapperFailed must therefore come from that event, not from the earlier ready event.
        web.evaluateJavascript("", null);
        bridge(web, "pokktbridge://omWrapperFailed");
        assertEquals("playAd()", lastScript(web));
    }

    @Test
    public void htmlEndCardShowsInMraidViewItsButtonClicksAndPermissionsReachIt() throws Exception {
        // A 1 s video, matching the 00:00:01 Duration below, so play(2000) runs it to the end
        // card.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(server.url("/v.mp4"))),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<TellalinAdActivity> c = showVast("<Creatives><Creative><Linear><Duration>00:00:01</Duration>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">U/v.mp4"
                + "</MediaFile></MediaFiles></Linear></Creative><Creative><CompanionAds><Companion width=\"320\" height=\"480\">"
                + "<HTMLResource><![CDATA[<p>End card</p>]]></HTMLResource><CompanionClickThrough>U/endclick</CompanionClickThrough>"
                + "<CompanionClickTracking>U/t/endclick</CompanionClickTracking></Companion></CompanionAds></Creative></Creatives>");
        play(2000);
        // After the video, the HTML companion is shown in an MraidCardFragment, and its markup is
        // loaded unchanged as page data.
        assertTrue(c.get().getFragmentManager().getFragments().get(0) instanceof MraidCardFragment);
        WebView web = webView(c);
        assertEquals("<p>End card</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        View button = c.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_card_button");
        assertEquals(View.VISIBLE, button.getVisibility());
        // The card button fires the companion click tracker and opens the click-through URL.
        button.performClick();
        assertEquals(1, server.hits("/t/endclick"));
        assertEquals(server.url("/endclick"), shadowOf(c.get()).getNextStartedActivity().getDataString());

        final List<String> answers = new ArrayList<>();
        // Records each grant or deny, so the test can see when and how the request was answered.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("http://127.0.0.1/");
            }

            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.add("grant " + resources[0]);
            }

            public void deny() {
                answers.add("deny");
            }
        };
        // The request is turned into a runtime permission request using TestConfig's capture code.
        // It stays unanswered until the permission result arrives.
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        assertEquals(TestConfig.capturePermissionRequestCode, shadowOf(c.get()).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());
        // A granted camera permission is answered by granting exactly the video-capture resource
        // that was asked for.
        c.get().onRequestPermissionsResult(TestConfig.capturePermissionRequestCode, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    @Test
    public void interstitialCreativeShowsAsTheAdAndClosesAsTheAd() throws Exception {
        String u = server.url("");
        // A JSON ad response with status "1" and one "others" entry of interstitial form type,
        // carrying its HTML creative and tracker URL lists keyed Impression and close.
        JSONObject other = new JSONObject().put("campaign_form_type", "interstitial").put("offer_id", "777")
                .put("interstitial_creative", "<div>Offer</div>")
                .put("trackers", new JSONObject().put("Impression", new JSONArray().put(u + "/t/imp"))
                        .put("close", new JSONArray().put(u + "/t/close")));
        String response = new JSONObject().put("status", "1").put("others", new JSONArray().put(other)).toString();
        ActivityController<TellalinAdActivity> c = show(AdResponseParser.parseAdResponse(response, app, networkInfo, config));
        assertTrue(c.get().getFragmentManager().getFragments().get(0) instanceof MraidCardFragment);
        WebView web = webView(c);
        // The creative is loaded as HTML data, never as a URL.
        assertEquals("<div>Offer</div>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(web).getLastLoadedUrl());
        // The impression fires as soon as the card shows, since there is no video.
        assertEquals(1, server.hits("/t/imp"));
        assertEquals(List.of("displayed true"), events);

        // The card's close button closes the whole ad: close tracker, finish and "closed false".
        c.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_card_close").performClick();
        play(100);
        assertEquals(1, server.hits("/t/close"));
        assertTrue(c.get().isFinishing());
        assertEquals(List.of("displayed true", "closed false"), events);
    }
}
