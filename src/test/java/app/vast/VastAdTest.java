/*
 * Parses VAST fixtures through AdResponseParser and checks the ad model it builds. An inline
 * document gives an AdUnit with trackers keyed by event name, offsets in milliseconds, icons and
 * cards. A wrapper's tag URI is fetched from a local JDK HttpServer that serve starts and tearDown
 * stops through the shared server field, and the wrapper's trackers are merged ahead of the inline
 * ones. Too deep a wrapper chain, a failed fetch and a non-VAST document each raise an AdException
 * ending in a VAST error code. A VPAID JavaScript media file yields a VpaidAd whose tag HTML is
 * built from the fetched chain.
 */
package app.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ad.error.AdException;
import ad.model.Ad;
import ad.model.AdCard;
import ad.model.AdUnit;
import ad.model.VpaidAd;
import ad.response.AdResponseParser;
import app.helper.TestConfig;
import config.AdConfig;
import network.AdNetworkInfo;
import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class VastAdTest {
    /**
     * COMPANION is spliced into INLINE through a placeholder and stripped again for the VAST 2
     * variant, so that variant's end card comes from the extension instead.
     */
    private static final String COMPANION = "<Creative><CompanionAds><Companion width=\"320\" height=\"480\">"
            + "<StaticResource creativeType=\"image/png\">http://t/end.png</StaticResource>"
            + "<CompanionClickThrough>http://t/endclick</CompanionClickThrough></Companion></CompanionAds></Creative>";
    /**
     * The linear skipoffset is 5 s but the extension's SkipOffset is 7 s, and the parsed value is
     * 7000 ms. Progress offsets are a time and a percent of the 30 s duration.
     */
    private static final String INLINE = """
            <VAST version="3.0"><Ad id="offer-1"><InLine><AdSystem>t</AdSystem><AdTitle>Title</AdTitle>
            <Impression><![CDATA[http://t/imp]]></Impression><Error>http://t/err</Error>
            <Creatives><Creative><Linear skipoffset="00:00:05"><Duration>00:00:30</Duration>
            <TrackingEvents><Tracking event="start">http://t/start</Tracking>
            <Tracking event="progress" offset="00:00:10">http://t/p10</Tracking>
            <Tracking event="progress" offset="25%">http://t/p25</Tracking></TrackingEvents>
            <VideoClicks><ClickThrough>http://t/click</ClickThrough><ClickTracking>http://t/ct</ClickTracking></VideoClicks>
            <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360">http://t/v.mp4</MediaFile>
            <MediaFile delivery="progressive" type="video/x-mp4" width="640" height="360">http://t/v.x.mp4</MediaFile></MediaFiles>
            <Icons><Icon program="AdChoices" width="20" height="20" xPosition="right" yPosition="top">
            <StaticResource creativeType="image/png">http://t/icon.png</StaticResource>
            <IconClicks><IconClickThrough>http://t/iconclick</IconClickThrough></IconClicks></Icon></Icons>
            </Linear></Creative>COMPANION</Creatives>
            <Extensions><Extension><Tellalin><Cards>
            <Card id="startCard" duration="00:00:03" offset="0"><StaticResource creativeType="image/png">http://t/start.png</StaticResource>
            <CustomData>{"type":"calendar","title":"Launch","start_time":"2030-01-01 10:00"}</CustomData></Card>
            <Card id="endCard" duration="5000" offset="0"><HTMLResource>http://t/end.html</HTMLResource></Card></Cards>
            <SkipOffset>00:00:07</SkipOffset><TrackId>track-9</TrackId><CoppaEnabled>true</CoppaEnabled>
            </Tellalin></Extension></Extensions></InLine></Ad></VAST>""".replace("COMPANION", COMPANION);
    /**
     * The impression carries a session macro so the VPAID tag test can check that it is replaced.
     */
    private static final String VPAID = """
            <VAST version="3.0"><Ad id="vp-1"><InLine><AdSystem>t</AdSystem><AdTitle>Vpaid</AdTitle>
            <Impression>http://t/imp?sid=[TELLALIN_SESSION_ID]</Impression>
            <Creatives><Creative><Linear><Duration>00:00:15</Duration><AdParameters>{"a":1}</AdParameters>
            <MediaFiles><MediaFile type="application/javascript" apiFramework="VPAID">http://t/vpaid.js</MediaFile></MediaFiles>
            </Linear></Creative></Creatives>
            <Extensions><Extension><Tellalin><AnalyticsKey>moat-key</AnalyticsKey><AnalyticsData>{"level1":"x"}</AnalyticsData>
            </Tellalin></Extension></Extensions></InLine></Ad></VAST>""";
    /**
     * TAG_URL is replaced with a served URL. The wrapper's 50% progress tracker has no duration of
     * its own to resolve against.
     */
    private static final String WRAPPER = """
            <VAST version="2.0"><Ad id="w-1"><Wrapper><AdSystem>w</AdSystem><VASTAdTagURI>TAG_URL</VASTAdTagURI>
            <Impression>http://w/imp</Impression><Error>http://w/err</Error>
            <Creatives><Creative><Linear><TrackingEvents><Tracking event="start">http://w/start</Tracking>
            <Tracking event="progress" offset="50%">http://w/p50</Tracking></TrackingEvents>
            </Linear></Creative></Creatives></Wrapper></Ad></VAST>""";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Ad parse(String xml) throws Exception {
        // Each parse gets a fresh AdConfig and network info, so nothing is carried between parses.
        return AdResponseParser.parseVastResponse(xml, context, new AdNetworkInfo("tellalin", true), new AdConfig());
    }

    /**
     * Serves INLINE at /inline and VPAID at /vpaid, and at /chain/N a wrapper of /chain/N+1 up to
     * N = 5, which is INLINE; returns the server's base url.
     */
    private String serve() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A null body marks the chain context. HttpServer contexts match by path prefix, so
        // "/chain/" handles every /chain/N.
        for (String[] page : new String[][]{{"/inline", INLINE}, {"/vpaid", VPAID}, {"/chain/", null}}) {
            server.createContext(page[0], exchange -> {
                String xml = page[1];
                if (xml == null) {
                    int n = Integer.parseInt(exchange.getRequestURI().getPath().substring(page[0].length()));
                    // For example, /chain/2 serves a wrapper of /chain/3, then /chain/4, while
                    // /chain/5 serves INLINE.
                    xml = n < 5 ? WRAPPER.replace("TAG_URL", base + "/chain/" + (n + 1)) : INLINE;
                }
                byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent as a fixed content length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return base;
    }

    /**
     * URLs are trimmed because element text can carry surrounding whitespace.
     */
    private static List<Object> urls(List<Tracker> trackers) {
        List<Object> urls = new ArrayList<>();
        for (Tracker tracker : trackers) {
            urls.add(tracker.getUrl().trim());
        }
        return urls;
    }

    @Test
    public void inlineVast2And3GiveAdUnitWithCards() throws Exception {
        String vast2 = INLINE.replace("version=\"3.0\"", "version=\"2.0\"").replace(COMPANION, "");
        for (String xml : new String[]{INLINE, vast2}) {
            // Identity comparison works because the loop variable is the INLINE constant itself,
            // while vast2 is a separate string built by replace.
            boolean v3 = xml == INLINE;
            AdUnit ad = (AdUnit) parse(xml);
            VastAd vast = ad.getVastAd();
            assertFalse(ad instanceof VpaidAd);
            assertEquals("offer-1", ad.getOfferId());
            assertEquals("http://t/v.mp4", vast.getBestMediaFile().getUrl().trim());
            assertEquals(List.of("http://t/imp"), urls(ad.getTrackers().get("Impression")));
            assertEquals(List.of("http://t/err"), urls(ad.getTrackers().get("Error")));
            assertEquals(List.of("http://t/start"), urls(ad.getTrackers().get("start")));
            assertEquals(List.of("http://t/ct"), urls(ad.getTrackers().get("ClickTracking")));
            List<Tracker> progress = ad.getTrackers().get("progress");
            // 00:00:10 gives 10000 ms, and 25% of the 30 s duration gives 7500 ms. The list keeps
            // document order, not offset order.
            assertEquals(10000.0, progress.get(0).getOffset(), 0.01);
            assertEquals(7500.0, progress.get(1).getOffset(), 0.01);
            assertEquals("http://t/click", vast.clickThrough);
            // 7000 ms shows the extension's SkipOffset beats the linear skipoffset of 5 s.
            assertEquals(7000.0, vast.skipOffset, 0.01);
            assertTrue(vast.coppaEnabled);
            assertEquals("track-9", vast.trackId);
            // Only the VAST 3 document yields its icon.
            assertEquals(v3 ? 1 : 0, ad.getIcons().size());
            if (v3) {
                assertEquals("http://t/icon.png", ad.getIcons().get(0).getContent());
                assertEquals("http://t/iconclick", ad.getIcons().get(0).getClickUrl());
            }
            assertEquals(2, ad.getCards().size());
            // Cards are looked up by 1 for the start card and 2 for the end card.
            AdCard start = ad.getCard(1);
            assertEquals("http://t/start.png", start.getUrl().trim());
            // The start card's 00:00:03 becomes 3000 ms.
            assertEquals(3000.0, start.getDuration(), 0.01);
            assertEquals("Launch", start.getCalendarEvent().getTitle());
            AdCard end = ad.getCard(2);
            // a companion end card wins over the extension's endCard
            assertEquals(v3 ? "http://t/end.png" : "http://t/end.html", end.getUrl().trim());
            assertEquals(v3 ? "http://t/endclick" : "", end.getClickThrough());
            assertNull(end.getCalendarEvent());
        }
    }

    @Test
    public void wrapperIsFetchedAndMerged() throws Exception {
        String uri = serve() + "/inline";
        AdUnit ad = (AdUnit) parse(WRAPPER.replace("TAG_URL", uri));
        // The fetched URL is recorded in TestConfig, showing the tag URI is requested unchanged.
        assertEquals(uri, TestConfig.lastRequestUrl);
        // The offer id comes from the wrapper's Ad id, not from the inline one.
        assertEquals("w-1", ad.getOfferId());
        assertEquals("http://t/v.mp4", ad.getVastAd().getBestMediaFile().getUrl().trim());
        // Wrapper trackers come before the inline ad's for each event.
        assertEquals(List.of("http://w/imp", "http://t/imp"), urls(ad.getTrackers().get("Impression")));
        assertEquals(List.of("http://w/err", "http://t/err"), urls(ad.getTrackers().get("Error")));
        assertEquals(List.of("http://w/start", "http://t/start"), urls(ad.getTrackers().get("start")));
        // the wrapper's percent offset is taken from the inline ad's duration
        assertEquals(List.of("http://w/p50", "http://t/p10", "http://t/p25"), urls(ad.getTrackers().get("progress")));
        // 50% of the inline ad's 30 s duration is 15000 ms.
        assertEquals(15000.0, ad.getTrackers().get("progress").get(0).getOffset(), 0.01);
    }

    @Test
    public void wrapperChainEndsAtItsLimitAndAFailedFetchIsError301() throws Exception {
        String base = serve();
        // the first document and four fetches: the fifth document is the inline ad
        assertEquals("http://t/v.mp4", ((AdUnit) parse(WRAPPER.replace("TAG_URL", base + "/chain/2"))).getVastAd().getBestMediaFile().getUrl().trim());
        // Starting at /chain/0 takes six fetches before reaching INLINE, which is past the limit,
        // so parsing fails with 302.
        AdException tooDeep = assertThrows(AdException.class, () -> parse(WRAPPER.replace("TAG_URL", base + "/chain/0")));
        assertTrue(tooDeep.getMessage(), tooDeep.getMessage().endsWith("Vast Error 302"));
        // No context matches /missing, so the server answers 404 and the failed fetch is reported
        // as 301.
        AdException failed = assertThrows(AdException.class, () -> parse(WRAPPER.replace("TAG_URL", base + "/missing")));
        assertTrue(failed.getMessage(), failed.getMessage().endsWith("Vast Error 301"));
    }

    @Test
    public void vpaidMediaFileGivesVpaidAd() throws Exception {
        VpaidAd ad = (VpaidAd) parse(VPAID);
        // A VPAID ad is marked inline and autoplay, and its VastAd is flagged isVpaid.
        assertTrue(ad.isInline() && ad.isAutoPlay() && ad.getVastAd().isVpaid);
        assertEquals("http://t/vpaid.js", ad.getVastAd().getMediaFiles().get(0).getUrl());
        // AdParameters text is kept exactly as written.
        assertEquals("{\"a\":1}", ad.getVastAd().adParameters);
    }

    @Test
    public void notVastIsError101() {
        // An HTML root is not VAST, which gives error 101.
        AdException e = assertThrows(AdException.class, () -> parse("<html><body/></html>"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("Vast Error 101"));
    }

    @Test
    public void buildVpaidTagFillsTemplateWithInlinedChain() throws Exception {
        VpaidAd ad = (VpaidAd) parse(WRAPPER.replace("TAG_URL", serve() + "/vpaid"));
        String html = ad.getVastAd().buildVpaidTag();
        // Every template placeholder and the session macro must be filled in.
        assertFalse(html, html.contains("{{") || html.contains("[TELLALIN_SESSION_ID]"));
        // isTagAUrl is false because the fetched document is written inline rather than passed as
        // a URL.
        assertTrue(html.contains("var isTagAUrl = false;"));
        assertTrue(html.contains("var moatData = {\"level1\":\"x\"};"));
        assertTrue(html.contains("var moatPartnerCode = \"moat-key\";"));
        // the wrapper's trackers are written into the fetched inline document
        assertTrue(html, html.contains("http://w/imp") && html.contains("http://w/start") && html.contains("http://t/vpaid.js"));
        // The impression's session macro is replaced with the current session id.
        assertTrue(html.contains("http://t/imp?sid=" + SessionManager.getSessionId()));
    }
}
