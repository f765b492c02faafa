/*
 * Keeps one Open Measurement session per ad, keyed by the Ad object's identity, and forwards the
 * player's lifecycle calls to it. Every public method first passes through a single daemon thread
 * and only then posts to the main looper. Calls therefore reach the main thread in the order they
 * were made, and always after any service-script fetch that startSession queued ahead of them. The
 * sessions map is touched only in those main-thread runnables, while the cached script stays on
 * the queue thread. A native session is started at creation; a web session waits for
 * onWrapperReady, and endSession finishes either kind after a delay.
 */
package measurement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.pokkt.Omid;
import com.iab.omid.library.pokkt.adsession.AdEvents;
import com.iab.omid.library.pokkt.adsession.AdSession;
import com.iab.omid.library.pokkt.adsession.AdSessionConfiguration;
import com.iab.omid.library.pokkt.adsession.AdSessionContext;
import com.iab.omid.library.pokkt.adsession.CreativeType;
import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.pokkt.adsession.ImpressionType;
import com.iab.omid.library.pokkt.adsession.Owner;
import com.iab.omid.library.pokkt.adsession.Partner;
import com.iab.omid.library.pokkt.adsession.VerificationScriptResource;
import com.iab.omid.library.pokkt.adsession.media.InteractionType;
import com.iab.omid.library.pokkt.adsession.media.MediaEvents;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ad.model.Ad;
import app.helper.StringUtils;
import app.settings.AdSettings;
import events.AdEvent;
import logging.Logger;
import network.ResponseHandler;
import verification.OmidVendor;

/**
 * The SDK's Open Measurement sessions, one per shown ad. A native video session loads the ad's
 * verification vendors beside the OM service script and takes its impression and playback events
 * from the player; a VPAID session measures the ad's web view, whose page reports the events.
 * Every call is queued in order: the service script is fetched once in the background, and the
 * OM calls themselves run on the main thread.
 */
public class OmidManager {
    private static final String PARTNER_NAME = "Tellalin";
    private static final String PARTNER_VERSION = "8.2.0";
    private static OmidManager instance;

    /**
     * One thread runs the queued tasks strictly in submission order, which is what orders every
     * call behind a pending fetch; it is a daemon thread, so a stalled fetch never keeps the JVM
     * from exiting.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "omid-queue");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Runnables posted to the main looper run in post order, so the order set by the queue
     * survives the hop to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // read and written on the main thread only
    private final Map<Ad, Session> sessions = new IdentityHashMap<>();
    // read and written on the queue's thread only
    private String serviceScript;

    /**
     * The measurement of one ad. mediaEvents is null when the ad's page reports them.
     */
    private static class Session {
        /**
         * Created by createNativeSession or the web startSession; onSession and endSession only
         * ever find it in the map once this is set.
         */
        AdSession adSession;
        /**
         * Set only for native sessions; trackEvent reaches it only after checking that mediaEvents
         * is not null, which holds on the same native path.
         */
        AdEvents adEvents;
        MediaEvents mediaEvents;
        /**
         * Seconds, as media.start takes them, converted from the milliseconds given to
         * startSession.
         */
        float duration;
        /**
         * Passed to media.start at the first AD_EVT_START, so a volume set before playback is the
         * one reported at the start.
         */
        float volume = 1f;
        /**
         * When false, onSession skips every call for this ad; endSession does not check it, so an
         * inactive session can still be finished.
         */
        boolean active = true;
        /**
         * Set by the first AD_EVT_START; until then all other media events, clicks and volume
         * reports are dropped, and a second start is ignored so the impression counts once.
         */
        boolean mediaStarted;
        /**
         * Set once endSession has scheduled the finish, so a second endSession during the delay
         * does not post another finish.
         */
        boolean ending;
    }

    /**
     * Lazy singleton; synchronized so two threads calling it at once still share one instance and
     * one queue.
     */
    public static synchronized OmidManager getInstance() {
        if (instance == null) {
            instance = new OmidManager();
        }
        return instance;
    }

    /**
     * Starts a native video session for the ad's verification vendors; duration in milliseconds.
     * An ad that already has a session, or a replay, gets none.
     */
    public void startSession(final Ad ad, final Context context, final View adView, final int duration) {
        // Taken here on the caller's thread, so that Omid.activate later receives the application
        // context rather than the caller's activity.
        final Context appContext = context.getApplicationContext();
        queue.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the queue thread, where the blocking network fetch is allowed; a failed
                // fetch yields null and createNativeSession then declines to measure the ad.
                final String script = loadServiceScript();
                // The session itself is built on the main thread, the only thread that touches the
                // sessions map.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createNativeSession(ad, appContext, adView, duration, script);
                    }
                });
            }
        });
    }

    /**
     * Starts a session for a VPAID ad's web view; the page's OM wrapper reports the impression
     * and playback, and the player's own controls over it are friendly obstructions. The session
     * is started once the wrapper is ready (onWrapperReady).
     */
    public void startSession(final Ad ad, final WebView webView, final List<View> obstructions) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // A duplicate start or a replayed ad leaves the existing state unchanged and
                // creates nothing.
                if (sessions.containsKey(ad) || ad.replayed) {
                    return;
                }
                try {
                    Omid.activate(webView.getContext().getApplicationContext());
                    // Owner.JAVASCRIPT gives impressions and media events to the page, so no
                    // AdEvents or MediaEvents are made here; trackEvent, recordClick and
                    // trackPlayerEvent then do nothing for this session, and volumeChange only
                    // stores the value.
                    AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(
                            CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.JAVASCRIPT, Owner.JAVASCRIPT, false);
                    AdSessionContext sessionContext = AdSessionContext.createHtmlAdSessionContext(
                            Partner.createPartner(PARTNER_NAME, PARTNER_VERSION), webView, null, "");
                    Session session = new Session();
                    session.adSession = AdSession.createAdSession(configuration, sessionContext);
                    // Null obstructions in the list are skipped individually; a null list means
                    // none.
                    session.adSession.registerAdView(webView);
                    if (obstructions != null) {
                        for (View view : obstructions) {
                            if (view != null) {
                                session.adSession.addFriendlyObstruction(view, FriendlyObstructionPurpose.VIDEO_CONTROLS, null);
                            }
                        }
                    }
                    // Stored unstarted; onWrapperReady starts it when the page reports that its
                    // wrapper is ready.
                    sessions.put(ad, session);
                    Logger.debug("OMID web session created");
                } catch (Throwable t) {
                    Logger.error("Could not create OMID web session", t);
                }
            }
        });
    }

    /**
     * The VPAID page's OM wrapper has its session: the native side starts.
     */
    public void onWrapperReady(final Ad ad) {
        onSession(ad, "wrapper ready", new SessionCall() {
            @Override
            public void run(Session session) {
                // Native sessions were already started in createNativeSession; this start is meant
                // for the web sessions, which are stored unstarted.
                session.adSession.start();
            }
        });
    }

    /**
     * A click on the ad; invitationAccept marks an accepted invitation (e.g. a card's button
     * leading on) rather than a plain click.
     */
    public void recordClick(Ad ad, final boolean invitationAccept) {
        onSession(ad, "click", new SessionCall() {
            @Override
            public void run(Session session) {
                // Sent only for a native session whose playback has started; clicks before the
                // start and all clicks on web sessions are dropped.
                if (session.mediaEvents != null && session.mediaStarted) {
                    session.mediaEvents.adUserInteraction(invitationAccept ? InteractionType.INVITATION_ACCEPT : InteractionType.CLICK);
                }
            }
        });
    }

    public void trackEvent(Ad ad, final AdEvent event) {
        onSession(ad, event.name(), new SessionCall() {
            @Override
            public void run(Session session) {
                MediaEvents media = session.mediaEvents;
                if (media == null) {
                    return;
                }
                // The first start records the impression, then media start; e.g. a 30000 ms ad
                // with volume 0.5 set earlier starts as media.start(30.0, 0.5).
                if (event == AdEvent.AD_EVT_START) {
                    if (!session.mediaStarted) {
                        session.adEvents.impressionOccurred();
                        media.start(session.duration, session.volume);
                        session.mediaStarted = true;
                    }
                    return;
                }
                // Every other event belongs to a playback that has started; playing before the
                // start is the player's first start, not a resume.
                if (!session.mediaStarted) {
                    return;
                }
                // AdEvent values not listed below fall to default and are ignored.
                switch (event) {
                    case AD_EVT_FIRST_QUARTILE:
                        media.firstQuartile();
                        break;
                    case AD_EVT_MID_POINT:
                        media.midpoint();
                        break;
                    case AD_EVT_THIRD_QUARTILE:
                        media.thirdQuartile();
                        break;
                    case AD_EVT_COMPLETE:
                        media.complete();
                        break;
                    case AD_EVT_PAUSED:
                        media.pause();
                        break;
                    case AD_EVT_PLAYING:
                        media.resume();
                        break;
                    case AD_EVT_SKIPPED:
                        media.skipped();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * "bufferStart", "bufferFinish" or "adUserInteraction"; other names are ignored.
     */
    public void trackPlayerEvent(Ad ad, final String eventName) {
        onSession(ad, eventName, new SessionCall() {
            @Override
            public void run(Session session) {
                MediaEvents media = session.mediaEvents;
                // Same started check as trackEvent; an unknown name reaches the warning only after
                // the start, before it the name is dropped without a log.
                if (media == null || !session.mediaStarted) {
                    return;
                }
                if ("bufferStart".equals(eventName)) {
                    media.bufferStart();
                } else if ("bufferFinish".equals(eventName)) {
                    media.bufferFinish();
                } else if ("adUserInteraction".equals(eventName)) {
                    media.adUserInteraction(InteractionType.CLICK);
                } else {
                    Logger.warn("Unknown OMID player event " + eventName);
                }
            }
        });
    }

    /**
     * @param volume from 0 (muted) to 1; before the start it becomes the start volume
     */
    public void volumeChange(Ad ad, final float volume) {
        onSession(ad, "volume " + volume, new SessionCall() {
            @Override
            public void run(Session session) {
                // Stored even when nothing is reported, so a change made before the start becomes
                // the start volume; a web session keeps the value but never reports it.
                session.volume = volume;
                if (session.mediaEvents != null && session.mediaStarted) {
                    session.mediaEvents.volumeChange(volume);
                }
            }
        });
    }

    public void addFriendlyObstruction(Ad ad, final FriendlyObstructionPurpose purpose, final View view) {
        onSession(ad, "friendly obstruction", new SessionCall() {
            @Override
            public void run(Session session) {
                // Unlike the media calls, this works for both native and web sessions, as long as
                // the session is active.
                session.adSession.addFriendlyObstruction(view, purpose, null);
            }
        });
    }

    /**
     * Finishes the ad's session after delaySeconds, so that late events (a click on the end card)
     * still count; a second call while it ends does nothing.
     */
    public void endSession(final Ad ad, final int delaySeconds) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Reads the map directly rather than through onSession, so a session marked
                // inactive still gets finished.
                final Session session = sessions.get(ad);
                if (session == null || session.ending) {
                    return;
                }
                session.ending = true;
                // Posted straight to the main handler rather than queued; calls made during the
                // wait still reach the session. E.g. delaySeconds 3 waits 3000 ms, and -2 is
                // clamped to 0, finishing on a later main-loop pass.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removed before finish, so even a failing finish drops the session; a
                        // later startSession for the same ad may then create a new one unless the
                        // ad is a replay.
                        sessions.remove(ad);
                        try {
                            session.adSession.finish();
                            Logger.debug("OMID session finished");
                        } catch (Throwable t) {
                            Logger.error("Could not finish OMID session", t);
                        }
                    }
                }, Math.max(0, delaySeconds) * 1000L);
            }
        });
    }

    /**
     * An ad with no session is ignored; the flag lasts until endSession removes the session.
     */
    public void setSessionActive(Ad ad, final boolean active) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(ad);
                if (session != null) {
                    session.active = active;
                }
            }
        });
    }

    /**
     * Runs on the main thread with the script fetched on the queue; the duplicate check sits here
     * rather than in startSession because only the main thread reads the map.
     */
    private void createNativeSession(Ad ad, Context context, View adView, int duration, String script) {
        if (sessions.containsKey(ad) || ad.replayed) {
            return;
        }
        // Without the service script, or without at least one usable vendor below, no session is
        // made and every later call for this ad finds none.
        if (!StringUtils.isNotEmpty(script)) {
            Logger.warn("No OM service script, the ad is not measured");
            return;
        }
        List<VerificationScriptResource> resources = buildResources(ad.getOmidVendors());
        if (resources.isEmpty()) {
            Logger.warn("No OMID verification vendor, the ad is not measured");
            return;
        }
        try {
            Omid.activate(context);
            AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false);
            AdSessionContext sessionContext = AdSessionContext.createNativeAdSessionContext(
                    Partner.createPartner(PARTNER_NAME, PARTNER_VERSION), script, resources, null, "");
            Session session = new Session();
            session.adSession = AdSession.createAdSession(configuration, sessionContext);
            session.adEvents = AdEvents.createAdEvents(session.adSession);
            session.mediaEvents = MediaEvents.createMediaEvents(session.adSession);
            // Milliseconds to float seconds, e.g. 15500 becomes 15.5.
            session.duration = duration / 1000f;
            // The view is registered before start, so measurement covers it from the first moment.
            session.adSession.registerAdView(adView);
            session.adSession.start();
            sessions.put(ad, session);
            Logger.debug("OMID native session started");
        } catch (Throwable t) {
            Logger.error("Could not start OMID session", t);
        }
    }

    /**
     * The vendors with a script url; a vendor without key or parameters is loaded without
     * parameters.
     */
    private static List<VerificationScriptResource> buildResources(List<OmidVendor> vendors) {
        List<VerificationScriptResource> resources = new ArrayList<>();
        if (vendors == null) {
            return resources;
        }
        for (OmidVendor vendor : vendors) {
            // A vendor with no script URL is skipped; a malformed URL or an exception from the OM
            // library is logged and skipped as well, so one bad vendor never removes the others.
            if (vendor == null || !StringUtils.isNotEmpty(vendor.getJavascriptResourceUrl())) {
                continue;
            }
            try {
                URL url = new URL(vendor.getJavascriptResourceUrl());
                // Both the key and the parameters must be present for the parameterised form;
                // either one alone falls back to the plain URL.
                if (StringUtils.isNotEmpty(vendor.getVendorKey()) && StringUtils.isNotEmpty(vendor.getVerificationParameters())) {
                    resources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            vendor.getVendorKey(), url, vendor.getVerificationParameters()));
                } else {
                    resources.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url));
                }
            } catch (Exception e) {
                Logger.error("Bad OMID vendor " + vendor.getJavascriptResourceUrl(), e);
            }
        }
        return resources;
    }

    /**
     * The OM service script from the server's "om_js_service_path", fetched once; null when it
     * is not set or cannot be read.
     */
    private String loadServiceScript() {
        // Only a non-null result is cached; a failed or unset fetch leaves the field null, so the
        // next startSession tries again.
        if (serviceScript != null) {
            return serviceScript;
        }
        String path = AdSettings.getInstance().getOmJsServicePath();
        if (!StringUtils.isNotEmpty(path)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // Each timeout is 15 seconds, and the fetch blocks the single queue thread, so every
            // call queued behind it waits for up to that long per phase.
            connection = (HttpURLConnection) new URL(path.trim()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            serviceScript = new ResponseHandler().handleResponse(connection);
        } catch (Exception e) {
            Logger.error("Could not load the OM service script", e);
        } finally {
            // Runs on success and failure alike, releasing the connection once the body has been
            // read or the attempt has failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return serviceScript;
    }

    private interface SessionCall {
        void run(Session session);
    }

    /**
     * Runs the call on the ad's session in queue order, if the ad has an active session.
     */
    private void onSession(final Ad ad, final String what, final SessionCall call) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // A missing, already removed or inactive session only logs at debug level;
                // exceptions from the call are caught, so one failed OM call never stops later
                // ones.
                Session session = sessions.get(ad);
                if (session == null || !session.active) {
                    Logger.debug("OMID " + what + ": no active session");
                    return;
                }
                try {
                    call.run(session);
                } catch (Throwable t) {
                    Logger.error("OMID " + what + " failed", t);
                }
            }
        });
    }

    /**
     * Behind whatever is queued (a script fetch), then on the main thread.
     */
    private void onMain(final Runnable runnable) {
        // Passing through the queue thread first orders this post behind any pending script fetch;
        // posting straight to the main handler would let a start or click overtake the session it
        // needs.
        queue.execute(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(runnable);
            }
        });
    }
}
