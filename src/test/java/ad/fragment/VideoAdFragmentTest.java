/*
 * Runs the full-screen ad activity under Robolectric with an ad parsed from an inline VAST
 * document. It drives the video fragment's web view through that view's WebViewClient, as the page
 * would. Each test checks the JavaScript evaluated in reply, how often each tracking path was
 * requested on the local TestServer, and the events reported to an EventRecorder. setUp builds a
 * fresh server, parsed ad and activity for every test, and tearDown stops the server.
 */
package ad.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.sdk.EventRecorder;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.TestServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ad.model.Ad;
import ad.response.AdResponseParser;
import config.AdConfig;
import manager.AdManager;
import network.AdNetworkInfo;
import webview.ActionWebView;

@RunWith(RobolectricTestRunner.class)
public class VideoAdFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EventRecorder events = new EventRecorder();
    private TestServer server;
    private ActivityController<TellalinAdActivity> controller;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The recorder is registered under the same screen id as config.screenId below, so the
        // activity's events reach it; the tests then compare it as a list of strings.
        AdManager.getInstance().setAdListener("ima", events);
        // Every tracking URL in the VAST points under this server path, so each tracker that fires
        // shows up as a hit on its own path.
        String u = server.url("/t/");
        // The close, skip and gratification trackers and the extension values are what the tests
        // assert on. After a completed ad the recorder shows gratified 3.0, matching vc 3.
        String vast = "<VAST version=\"3.0\"><Ad id=\"ima-1\"><InLine><AdSystem>t</AdSystem><AdTitle>T</AdTitle>"
                + "<Impression>" + u + "imp</Impression><Creatives><Creative><Linear><Duration>00:00:20</Duration>"
                + "<TrackingEvents><Tracking event=\"close\">" + u + "close</Tracking><Tracking event=\"skip\">" + u
                + "skip</Tracking><Tracking event=\"gratification\">" + u + "grat</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">" + u + "v.mp4</MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives><Extensions><Extension><Tellalin><ImaTracking>true</ImaTracking><vc>3</vc>"
                + "</Tellalin></Extension></Extensions></InLine></Ad></VAST>";
        AdConfig config = new AdConfig();
        config.screenId = "ima";
        config.incent = true;
        AdNetworkInfo networkInfo = new AdNetworkInfo("Tellalin", true);
        Ad ad = AdResponseParser.parseVastResponse(vast, app, networkInfo, config);
        Intent intent = new Intent(app, TellalinAdActivity.class).putExtra("AD_CAMPAIGN", ad)
                .putExtra("AD_CONFIG", config).putExtra("AD_NETWORK_INFO", networkInfo);
        // setup() takes the activity through create, start and resume, so its fragment and web
        // view exist before any test runs.
        controller = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        VideoAdFragment fragment = (VideoAdFragment) controller.get().getFragmentManager().getFragments().get(0);
        webView = fragment.getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Asserts that the client claims the URL, runs what was posted to the main looper, then
     * returns the latest evaluated script. That script is stale if this URL evaluated nothing.
     */
    private String bridge(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void imaPagePlaysAndRewardsCompletedAd() throws Exception {
        client.onPageFinished(webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prepareIMA(true);", shadowOf(webView).getLastEvaluatedJavascript());
        String init = bridge("pokktbridge://wrapperPrepared");
        // The VAST is passed as a quoted one-line literal, with false as the second argument.
        assertTrue(init.startsWith("initIMAWithTag(\"<VAST version=") && init.endsWith("\", false)") && !init.contains("\n"));
        assertEquals("playAd();", bridge("pokktbridge://adEvent?params=loaded"));
        bridge("pokktbridge://adEvent?params=start");
        bridge("pokktbridge://adEvent?params=allAdsCompleted");
        assertEquals(1, server.hits("/t/close"));
        assertEquals(1, server.hits("/t/grat"));
        assertEquals(List.of("displayed true", "closed true", "gratified 3.0"), events);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void skippedAdClosesWithoutReward() throws Exception {
        // A skip ends the ad without start having been sent, so no displayed event comes before
        // the close.
        bridge("pokktbridge://adEvent?params=skip");
        bridge("pokktbridge://adEvent?params=allAdsCompleted");
        assertEquals(1, server.hits("/t/skip"));
        assertEquals(0, server.count("/t/grat"));
        assertEquals(List.of("closed false"), events);
    }

    @Test
    public void outsideLinkOpensAndCloseButtonCloses() throws Exception {
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/landing"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Clicking the view with this id fires the close tracker once and reports closed without a
        // reward.
        controller.get().findViewById(1011).performClick();
        assertEquals(1, server.hits("/t/close"));
        assertEquals(List.of("closed false"), events);
    }

    @Test
    public void adErrorReportsFailureAndCloses() throws Exception {
        bridge("pokktbridge://adEvent?params=adError");
        assertEquals(List.of("displayed false"), events);
        assertTrue(controller.get().isFinishing());
    }
}
