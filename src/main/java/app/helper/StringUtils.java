/*
 * Static helpers shared across the SDK: text and URL checks, a configuration check on AdManager,
 * starting activities, running work on a daemon background pool or on the main thread, and firing
 * VAST trackers for playback errors and action clicks. The URL, config and tracker checks all
 * build on isNotEmpty, so its rule that the literal word "null" counts as empty applies to them
 * too. Tracker requests are handed to TrackerRequest and UrlPinger, with [ERRORCODE] filled in
 * before each request is built.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ad.model.Ad;
import ad.model.NativeAd;
import app.settings.AdAction;
import app.vast.Tracker;
import constants.VideoEvent;
import logging.Logger;
import manager.AdManager;
import network.AdNetworkInfo;
import request.TrackerRequest;
import tracking.UrlPinger;

/**
 * Small text checks and the SDK's common helpers.
 */
public class StringUtils {
    /**
     * The VAST error code sent in [ERRORCODE] when the player cannot play the media file.
     */
    private static final String MEDIA_ERROR_CODE = "405";
    /**
     * Cached pool: idle threads are reused and new ones are made on demand with no upper bound;
     * the threads are daemons, so they never keep the JVM alive on their own.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tellalin-background");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * False for null, for whitespace-only text and for the word "null" in any case after trimming,
     * so " Null " is empty here while hasText accepts it.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * True when the value holds anything but white space.
     */
    public static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean isSet(String value) {
        return isNotEmpty(value);
    }

    /**
     * Needs a value that passes isNotEmpty and that URLUtil sees as http or https; other schemes,
     * such as file:, give false.
     */
    public static boolean isUrl(String value) {
        return isNotEmpty(value) && (URLUtil.isHttpUrl(value) || URLUtil.isHttpsUrl(value));
    }

    /**
     * The SDK is configured when AdManager holds an app id and a security key.
     */
    public static boolean isConfigValid() {
        // Both values go through isNotEmpty, so an app id set to "null" or to spaces leaves the
        // SDK unconfigured.
        AdManager manager = AdManager.getInstance();
        return isNotEmpty(manager.getAppId()) && isNotEmpty(manager.getPublisherKey());
    }

    /**
     * Starts the intent, as a new task when the context is not an activity. Returns false when no
     * activity could take it.
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            // Starting an activity from a non-activity context, such as the application, needs
            // FLAG_ACTIVITY_NEW_TASK; the flag is added to the caller's intent object itself.
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Logger.error("Could not start activity", t);
            return false;
        }
    }

    /**
     * Runs the task on a background thread; what it throws is logged.
     */
    public static void runInBackground(final Runnable task) {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                // The catch keeps a failing task from reaching the pool thread's
                // uncaught-exception handler; the error is only logged.
                try {
                    task.run();
                } catch (Throwable t) {
                    Logger.error("Background task failed", t);
                }
            }
        });
    }

    /**
     * Runs the task on the main thread, through the activity when there is one.
     */
    public static void runOnUiThread(Runnable task, Activity activity) {
        // Through the activity, a task started on the main thread runs at once; the Handler path
        // always posts it to run later.
        if (activity != null) {
            activity.runOnUiThread(task);
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * True when the ad has at least one tracker url for the event.
     */
    public static boolean hasTracker(VideoEvent event, Ad ad) {
        // A null ad or tracker map gives false, as does an event key with no list or with only
        // null or empty urls.
        if (ad == null || ad.getTrackers() == null) {
            return false;
        }
        List<Tracker> trackers = ad.getTrackers().get(event.getKey());
        if (trackers != null) {
            for (Tracker tracker : trackers) {
                if (tracker != null && isNotEmpty(tracker.getUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fires the ad's error trackers for a video that could not be played, with [ERRORCODE] 405.
     */
    public static void reportVideoError(Context context, Ad ad, List<Tracker> errorTrackers, AdNetworkInfo networkInfo) {
        if (errorTrackers == null || errorTrackers.isEmpty()) {
            Logger.debug("no error trackers to report");
            return;
        }
        // ad must not be null: its offer id is read for this log line before any tracker fires.
        Logger.debug("reporting video error of " + (networkInfo != null ? networkInfo.getName() : "") + " ad " + ad.getOfferId());
        for (Tracker tracker : errorTrackers) {
            if (tracker != null && isNotEmpty(tracker.getUrl())) {
                // Trimmed before the macro swap, so " e?c=[ERRORCODE] " becomes "e?c=405"; each
                // tracker gets its own TrackerRequest carrying the ad's tracking params.
                String url = tracker.getUrl().trim().replace("[ERRORCODE]", MEDIA_ERROR_CODE);
                new TrackerRequest(context, url, ad.getTrackingParams()).send();
            }
        }
    }

    /**
     * Whether the cached video of a closing ad is kept: while the user has not closed the ad and
     * it can still be played again (a native ad in the app's layout, or an ad in video replay
     * mode). The rule is the same for every network.
     */
    public static boolean shouldKeepVideo(Ad ad, AdNetworkInfo networkInfo) {
        // For example, an open ad that is not native and uses another replay mode returns false.
        return !ad.closed && (ad instanceof NativeAd || ad.getReplayMode() == Ad.ReplayMode.REPLAY_MODE_VIDEO);
    }

    /**
     * Fires the click trackers of an action over the ad.
     */
    public static void trackActionClick(Context context, AdAction action) {
        // A null action does nothing; all its click trackers go to one UrlPinger.
        if (action != null) {
            new UrlPinger(context, action.getClickTrackings()).send();
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25 and gives 26, while 3 dp at
        // density 1.5 is 4.5 and rounds up to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
