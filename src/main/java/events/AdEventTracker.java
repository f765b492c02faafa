/*
 * Every public method first calls isMeasured, which logs the call at debug level whether or not it
 * is measured. The call reaches the OmidManager singleton only when the ad is OMID-enabled and has
 * at least one verification vendor. The tracker is a lazily created singleton with no state of its
 * own, so all session state sits behind OmidManager. Calls follow the session's life: startSession
 * once the player is prepared, then events, volume changes and obstructions while it plays, then
 * endSession.
 */
package events;

import android.content.Context;
import android.view.View;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;

import ad.model.Ad;
import logging.Logger;
import measurement.OmidManager;

/**
 * Reports a video ad's playback to ad measurement: an ad that is OMID-enabled and names
 * verification vendors is measured through OmidManager; for any other ad the calls only log.
 */
public class AdEventTracker {
    private static AdEventTracker instance;

    /**
     * Synchronized so that two threads calling this at the same moment cannot each build a
     * tracker.
     */
    public static synchronized AdEventTracker getInstance() {
        if (instance == null) {
            instance = new AdEventTracker();
        }
        return instance;
    }

    /**
     * Opens the measurement session of the ad once its player is prepared.
     *
     * @param adView   the view that shows the ad
     * @param duration the video's length in milliseconds
     */
    public void startSession(Ad ad, Context context, View adView, int duration) {
        if (isMeasured(ad, "startSession")) {
            OmidManager.getInstance().startSession(ad, context, adView, duration);
        }
    }

    /**
     * Ends the measurement session; the session takes late events for delaySeconds more.
     */
    public void endSession(Ad ad, int delaySeconds) {
        if (isMeasured(ad, "endSession")) {
            OmidManager.getInstance().endSession(ad, delaySeconds);
        }
    }

    /**
     * An inactive session drops the events it is given, e.g. during a replay.
     */
    public void setSessionActive(Ad ad, boolean active) {
        if (isMeasured(ad, "setSessionActive " + active)) {
            OmidManager.getInstance().setSessionActive(ad, active);
        }
    }

    /**
     * @param position the player position in milliseconds, for the log
     */
    public void trackEvent(Ad ad, Context context, AdEvent event, int position) {
        // The context is never forwarded, and the position only goes into the log line;
        // OmidManager receives just the ad and the event.
        if (isMeasured(ad, event + " at " + position + " ms")) {
            OmidManager.getInstance().trackEvent(ad, event);
        }
    }

    /**
     * A player event by its Open Measurement name: "bufferStart", "bufferFinish" or
     * "adUserInteraction".
     */
    public void trackPlayerEvent(Ad ad, String eventName) {
        if (isMeasured(ad, eventName)) {
            OmidManager.getInstance().trackPlayerEvent(ad, eventName);
        }
    }

    /**
     * @param soundOn true when the sound is on (volume 1), false when muted (volume 0)
     */
    public void trackVolumeChange(Ad ad, boolean soundOn) {
        if (isMeasured(ad, "volume " + (soundOn ? "on" : "off"))) {
            // Maps the boolean onto the 0-to-1 volume scale: true becomes 1f and false becomes 0f,
            // so partial volumes cannot be reported through this method.
            OmidManager.getInstance().volumeChange(ad, soundOn ? 1f : 0f);
        }
    }

    /**
     * Registers a view that lies over the ad, so that it does not count against viewability.
     */
    public void addFriendlyObstruction(Ad ad, FriendlyObstructionPurpose purpose, View view) {
        // A null view is dropped before isMeasured runs, so it is neither logged nor forwarded.
        if (view != null && isMeasured(ad, "friendly obstruction " + purpose)) {
            OmidManager.getInstance().addFriendlyObstruction(ad, purpose, view);
        }
    }

    private static boolean isMeasured(Ad ad, String what) {
        // All three conditions must hold, so an OMID-enabled ad with a null or empty vendor list
        // is still unmeasured. The null check on ad runs before any of its methods are called.
        boolean measured = ad != null && ad.isOmidEnabled()
                && ad.getOmidVendors() != null && !ad.getOmidVendors().isEmpty();
        // Logs only while Logger debugging is on. Unmeasured calls get a suffix, e.g.
        // trackPlayerEvent(ad, "bufferStart") on such an ad logs "ad event bufferStart (not
        // measured)".
        Logger.debug("ad event " + what + (measured ? "" : " (not measured)"));
        return measured;
    }
}
