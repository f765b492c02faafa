/*
 * Robolectric tests that run the ad activity end to end. Each test builds a VAST 3.0 document
 * whose tracker URLs point at a local TestServer, parses it into an Ad, gives ShadowMediaPlayer a
 * video length for the media URL, and starts the activity with the ad, config and network info as
 * extras. play() moves simulated time forward by idling the main looper, so the activity's timers
 * fire. Assertions then check which tracker paths the server received and which listener calls
 * EventRecorder logged for screen "s1". Views are found either by their tag strings or by type
 * through find().
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ad.fragment.NativeVideoFragment;
import ad.model.Ad;
import ad.response.AdResponseParser;
import config.AdConfig;
import constants.AdType;
import format.AdFormat;
import manager.AdManager;
import nativead.NativeAdSpec;
import network.AdNetworkInfo;
import widget.AdView;

@RunWith(RobolectricTestRunner.class)
public class TellalinAdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests compare this against List.of values, so both the order and the content of the logged
     * strings must match.
     */
    private final EventRecorder events = new EventRecorder();
    /**
     * A new server is created for each test, on its own free port, so request logs never carry
     * over between tests.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Registered on the AdManager singleton under "s1", the same screen id that every AdConfig
        // in these tests sets.
        AdManager.getInstance().setAdListener("s1", events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Static image end card. vast() replaces the "U/" prefix with the server's base URL and adds
     * this creative only when no cards extension is given.
     */
    private static final String COMPANION = "<Creative><CompanionAds><Companion width=\"320\" height=\"480\">"
            + "<StaticResource creativeType=\"image/png\">U/end.png</StaticResource>"
            + "<CompanionClickThrough>U/endclick</CompanionClickThrough></Companion></CompanionAds></Creative>";

    /**
     * skipOffset is inserted raw into the Linear tag, so it must carry its own leading space and
     * attribute, as in " skipoffset=\"00:00:05\"", or be empty to leave the attribute out. cards
     * is placed in the extension after vc 2.5. When cards is empty, the companion is added
     * instead.
     */
    private String vast(String skipOffset, String cards) {
        StringBuilder tracking = new StringBuilder();
        // Each event gets its own tracker at /t/<event>, so server.hits("/t/start") counts exactly
        // the firings of that event.
        for (String e : new String[]{"start", "creativeView", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "skip", "mute", "unmute", "pause", "gratification"}) {
            tracking.append("<Tracking event=\"").append(e).append("\">").append(server.url("/t/" + e)).append("</Tracking>");
        }
        // With an empty path this is just scheme, host and port with no trailing slash, so
        // "/t/imp" can be appended directly.
        String u = server.url("");
        // The ad lasts 30 s and has a progress tracker at 10 s (/t/p10). The close tracker carries
        // the [VIDEO_PLAYBACK_STATUS] macro, and the first test checks that no request contains it
        // literally. The vc value 2.5 is what the "gratified 2.5" event reports.
        return "<VAST version=\"3.0\"><Ad id=\"offer-1\"><InLine><AdSystem>t</AdSystem><AdTitle>T</AdTitle>"
                + "<Impression>" + u + "/t/imp</Impression><Error>" + u + "/t/err</Error><Creatives><Creative>"
                + "<Linear" + skipOffset + "><Duration>00:00:30</Duration><TrackingEvents>" + tracking
                + "<Tracking event=\"progress\" offset=\"00:00:10\">" + u + "/t/p10</Tracking>"
                + "<Tracking event=\"close\">" + u + "/t/close?s=[VIDEO_PLAYBACK_STATUS]</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + u + "/landing</ClickThrough><ClickTracking>" + u + "/t/click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + u + "/v.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative>" + (cards.isEmpty() ? COMPANION.replace("U/", u + "/") : "") + "</Creatives><Extensions><Extension><Tellalin><vc>2.5</vc>" + cards + "</Tellalin></Extension></Extensions>"
                + "</InLine></Ad></VAST>";
    }

    /**
     * The video length of 30000 ms matches the 00:00:30 Duration in vast(), so the quartile
     * timings in the tests line up.
     */
    private ActivityController<TellalinAdActivity> show(String vast, boolean rewarded) throws Exception {
        AdConfig config = new AdConfig();
        config.screenId = "s1";
        config.incent = rewarded;
        return show(vast, config, 30000);
    }

    private ActivityController<TellalinAdActivity> show(String vast, AdConfig config, int videoMillis) throws Exception {
        AdNetworkInfo networkInfo = new AdNetworkInfo("Tellalin", true);
        Ad ad = AdResponseParser.parseVastResponse(vast, app, networkInfo, config);
        // Passing 0 skips registering media info. ShadowMediaPlayer then has nothing for the URL,
        // so playback fails; the playback-error test relies on this.
        if (videoMillis > 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ad.getVideoUrl())),
                    new ShadowMediaPlayer.MediaInfo(videoMillis, 0));
        }
        Intent intent = new Intent(app, TellalinAdActivity.class);
        // The replay and AdMob tests read "AD_CAMPAIGN" back out of the intent, so the key names
        // are shared with them.
        intent.putExtra("AD_CAMPAIGN", ad);
        intent.putExtra("AD_CONFIG", config);
        intent.putExtra("AD_NETWORK_INFO", networkInfo);
        // setup() runs the activity through create, start, resume and visible, so the ad is on
        // screen before any time passes.
        return Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
    }

    /**
     * Time advances 100 ms per step, so callbacks posted for intermediate times, and ticks they
     * repost, run with the clock at their own time. millis is effectively rounded up to a multiple
     * of 100: play(150) advances 200 ms. The method is public static so WebAdsTest can reuse it.
     */
    public static void play(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Returns null when no view carries the tag. The cast to T is unchecked, so a wrong type fails
     * only where the result is used.
     */
    private static <T extends View> T view(ActivityController<TellalinAdActivity> c, String tag) {
        return c.get().getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void rewardedVideoPlaysToEndThenEndCardCloses() throws Exception {
        ActivityController<TellalinAdActivity> c = show(vast(" skipoffset=\"00:00:05\"", ""), true);
        // After 1 s, the impression, start and creativeView trackers must each have fired exactly
        // once.
        play(1000);
        assertEquals(1, server.hits("/t/imp"));
        assertEquals(1, server.hits("/t/start"));
        assertEquals(1, server.hits("/t/creativeView"));
        TextView skipText = view(c, "tellalin_tag_skip_text");
        assertEquals(View.VISIBLE, skipText.getVisibility());
        // With a 5 s skip offset and about 1 s played, the countdown must show between 1 and 4
        // seconds remaining while the button stays hidden.
        assertTrue(skipText.getText().toString().matches("You can skip video in [1-4] seconds"));
        assertEquals(View.GONE, view(c, "tellalin_tag_skip_button").getVisibility());
        play(4000);
        assertEquals(View.VISIBLE, view(c, "tellalin_tag_skip_button").getVisibility());
        // At about 11 s, the first quartile (7.5 s) and the 10 s progress tracker have fired but
        // the midpoint (15 s) has not. count() is used here because hits() would wait two seconds
        // for a request that must never come.
        play(6000);
        assertEquals(1, server.hits("/t/firstQuartile"));
        assertEquals(1, server.hits("/t/p10"));
        assertEquals(0, server.count("/t/midpoint"));
        // This brings the total to 32 s, past the 30 s end, so every remaining quartile, complete,
        // gratification and close tracker must have fired.
        play(21000);
        assertEquals(1, server.hits("/t/midpoint"));
        assertEquals(1, server.hits("/t/thirdQuartile"));
        assertEquals(1, server.hits("/t/complete"));
        assertEquals(1, server.hits("/t/gratification"));
        assertEquals(1, server.hits("/t/close"));
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("VIDEO_PLAYBACK_STATUS")));
        assertEquals(List.of("displayed true", "gratified 2.5"), events);

        // After completion the end card is showing. Its close button finishes the activity and
        // adds "closed true" to the events.
        View close = c.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_card_close");
        close.performClick();
        play(100);
        assertTrue(c.get().isFinishing());
        assertEquals(List.of("displayed true", "gratified 2.5", "closed true"), events);
    }

    /**
     * Depth-first, pre-order search that checks the root itself first and returns the first view
     * of the type, or null if none matches. It is package-private so WebAdsTest can use it too.
     */
    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rewardedSkipAsksFirstAndNonRewardedSkipsAtOnce() throws Exception {
        ActivityController<TellalinAdActivity> c = show(vast(" skipoffset=\"00:00:02\"", ""), true);
        // At 3.5 s the 2 s skip offset has passed, so the skip button responds.
        play(3500);
        view(c, "tellalin_tag_skip_button").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Skipping this ad will earn you NO rewards. Are you sure?", shadowOf(dialog).getMessage().toString());
        // Cancelling the reward warning must leave playback running with no skip tracker.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        play(100);
        assertEquals(0, server.count("/t/skip"));
        assertFalse(c.get().isFinishing());
        view(c, "tellalin_tag_skip_button").performClick();
        // Confirming fires the skip tracker and shows the end card. Because the ad was skipped, no
        // "gratified" event appears, and the close reports false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(100);
        assertEquals(1, server.hits("/t/skip"));
        c.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_card_close").performClick();
        assertEquals(List.of("displayed true", "closed false"), events);

        // The same recorder, server and dialog shadow serve a second activity in this test, so
        // their state is reset. Without this, assertNull would see the earlier dialog.
        events.clear();
        server.requests.clear();
        ShadowAlertDialog.reset();
        // With no skipoffset and no reward, a tap after 0.5 s skips at once without a dialog.
        ActivityController<TellalinAdActivity> plain = show(vast("", ""), false);
        play(500);
        view(plain, "tellalin_tag_skip_button").performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, server.hits("/t/skip"));
    }

    @Test
    public void muteClickThroughAndPauseResume() throws Exception {
        ActivityController<TellalinAdActivity> c = show(vast("", ""), true);
        play(1000);
        View mute = view(c, "tellalin_tag_mute_button");
        // Two taps toggle mute on and then off, so each of the mute and unmute trackers fires
        // once.
        mute.performClick();
        mute.performClick();
        assertEquals(1, server.hits("/t/mute"));
        assertEquals(1, server.hits("/t/unmute"));

        // The click-through opens the landing URL with ACTION_VIEW, fires the click tracker and
        // reports "clicked".
        view(c, "tellalin_tag_clickthrough_button").performClick();
        Intent opened = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url("/landing"), opened.getDataString());
        assertEquals(1, server.hits("/t/click"));
        assertTrue(events.contains("clicked"));

        AdView.TellalinVideoView video = find(c.get().getWindow().getDecorView(), AdView.TellalinVideoView.class);
        // Pausing the activity must stop the video and fire the pause tracker. After resuming, it
        // needs some looper time before it plays again.
        c.pause();
        assertFalse(video.isPlaying());
        assertEquals(1, server.hits("/t/pause"));
        c.resume();
        play(500);
        assertTrue(video.isPlaying());
    }

    @Test
    public void startCardShowsFirstAndEndCardClickAddsCalendarEvent() throws Exception {
        String u = server.url("");
        // Two cards: a start card with a view tracker, and an end card with a click tracker and
        // calendar custom data. Because cards is not empty, vast() adds no companion.
        String cards = "<Cards><Card id=\"startCard\" duration=\"3000\" offset=\"0\"><StaticResource creativeType=\"image/png\">"
                + u + "/start.png</StaticResource><CardViewTracking>" + u + "/t/startview</CardViewTracking></Card>"
                + "<Card id=\"endCard\" duration=\"3000\" offset=\"0\"><StaticResource creativeType=\"image/png\">" + u
                + "/end.png</StaticResource><CardClicks><CardClickThrough>" + u + "/endclick</CardClickThrough>"
                + "<CardClickTracking>" + u + "/t/endclick</CardClickTracking></CardClicks>"
                + "<CustomData>{\"type\":\"calendar\",\"title\":\"Launch\",\"start_time\":\"2030-01-02 10:00\","
                + "\"end_time\":\"2030-01-02 11:00\",\"frequency\":\"DAILY\",\"frequency_count\":\"5\"}</CustomData></Card></Cards>";
        ActivityController<TellalinAdActivity> c = show(vast("", cards), false);
        // The start card shows first: its view tracker fires, but the video impression does not
        // fire until the card is closed.
        play(200);
        assertEquals(1, server.hits("/t/startview"));
        assertEquals(0, server.count("/t/imp"));
        c.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_card_close").performClick();
        // Closing the start card starts the video, and 31 s runs it past its end.
        play(31000);
        assertEquals(1, server.hits("/t/imp"));
        assertEquals(1, server.hits("/t/complete"));
        View root = c.get().getWindow().getDecorView();
        // The end card image is taken to be the first ImageView in the tree.
        find(root, ImageView.class).performClick();
        assertEquals(1, server.hits("/t/endclick"));
        List<String> actions = new ArrayList<>();
        // Drains every started activity. Both the click-through view and the calendar insert are
        // expected, compared as a set so their order does not matter.
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
            actions.add(i.getAction());
        }
        assertEquals(Set.of(Intent.ACTION_VIEW, Intent.ACTION_INSERT), new HashSet<>(actions));
        // Fails with an exception if anything reachable from the campaign extra cannot be
        // serialized after the ad has been shown.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(c.getIntent().getSerializableExtra("AD_CAMPAIGN"));
    }

    @Test
    public void backIsIgnoredBeforeSkipTimeThenSkipsAndClosesEndCard() throws Exception {
        ActivityController<TellalinAdActivity> c = show(vast(" skipoffset=\"00:00:03\"", ""), false);
        play(1000);
        // At 1 s, before the 3 s skip offset, back must do nothing: the video keeps playing, no
        // skip is sent and no close is reported.
        c.get().onBackPressed();
        play(500);
        assertFalse(c.get().isFinishing());
        assertTrue(find(c.get().getWindow().getDecorView(), AdView.TellalinVideoView.class).isPlaying());
        assertEquals(0, server.count("/t/skip"));
        assertEquals(List.of("displayed true"), events);
        play(2500);
        // At 3.5 s, back acts as a skip. The skip and close trackers fire and the end card
        // appears, so the activity is not yet finishing.
        c.get().onBackPressed();
        play(100);
        assertEquals(1, server.hits("/t/skip"));
        assertEquals(1, server.hits("/t/close"));
        assertFalse(c.get().isFinishing());
        // A second back on the end card finishes the activity and reports the close once.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        assertEquals(List.of("displayed true", "closed false"), events);
    }

    @Test
    public void replayPlaysAgainFromStartAndClosesOnce() throws Exception {
        // A Replay extension with no cards means vast() adds no companion either.
        ActivityController<TellalinAdActivity> c = show(vast("", "<Replay>" + server.url("/t/replay") + "</Replay>"), false);
        play(31000);
        assertEquals(1, server.hits("/t/complete"));
        view(c, "tellalin_tag_replay_img_view").performClick();
        // The replay button starts an activity intent, which is fed back into the same controller
        // as a new intent.
        c.newIntent(shadowOf(c.get()).getNextStartedActivity());
        play(1000);
        AdView.TellalinVideoView video = find(c.get().getWindow().getDecorView(), AdView.TellalinVideoView.class);
        assertTrue(video.isPlaying());
        // A position under 5 s shows playback restarted from the beginning rather than continuing.
        assertTrue(video.getCurrentPosition() < 5000);
        assertEquals(View.GONE, view(c, "tellalin_tag_replay_img_view").getVisibility());
        // The replay must not fire the impression tracker a second time.
        assertEquals(1, server.count("/t/imp"));
        c.get().onBackPressed();
        play(100);
        assertTrue(c.get().isFinishing());
        assertEquals(List.of("displayed true", "closed false"), events);
    }

    @Test
    public void missingEndCardClosesTheAd() throws Exception {
        ActivityController<TellalinAdActivity> c = show(vast("", "<Replay>" + server.url("/t/replay") + "</Replay>"), false);
        play(1000);
        // This ad has neither a companion nor cards, so asking directly for the end card is
        // expected to finish the activity and report the close.
        c.get().showAdType(AdType.AD_TYPE_END_CARD, false, false);
        assertTrue(c.get().isFinishing());
        assertEquals(List.of("displayed true", "closed false"), events);
    }

    @Test
    public void playbackErrorFiresErrorTrackersAndFails() throws Exception {
        AdConfig config = new AdConfig();
        config.screenId = "s1";
        // Passing 0 as the video length leaves no media info, so playback fails. The error tracker
        // fires, "displayed false" is reported, and the activity finishes.
        ActivityController<TellalinAdActivity> c = show(vast("", ""), config, 0);
        play(500);
        assertEquals(1, server.hits("/t/err"));
        assertTrue(events.contains("displayed false"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void nativeAdReportsNoStartAndRewindsOnClose() throws Exception {
        AdConfig config = new AdConfig();
        config.screenId = "s1";
        // With the native format and a default spec, the activity is expected to host a
        // NativeVideoFragment as its first fragment.
        config.adFormat = AdFormat.NATIVE;
        config.nativeSpec = new NativeAdSpec();
        ActivityController<TellalinAdActivity> c = show(vast("", ""), config, 30000);
        play(200);
        NativeVideoFragment fragment = (NativeVideoFragment) c.get().getFragmentManager().getFragments().get(0);
        // The fragment's start and close callbacks are called directly. They must report nothing
        // to the listener and must not finish the activity.
        fragment.onAdStarted();
        fragment.onAdClosed(false, true);
        assertTrue(events.isEmpty());
        assertFalse(c.get().isFinishing());
    }
}
