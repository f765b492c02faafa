/*
 * Every event method here only runs its argument and session checks and sends nothing, whereas the
 * Open Measurement SDK publishes each event to the session's measurement scripts.
 */
package com.iab.omid.library.pokkt.adsession.media;

import com.iab.omid.library.pokkt.adsession.AdSession;

/**
 * Stand-in for the Open Measurement SDK's MediaEvents (not served by any registry): the video
 * playback events that native code reports. Each needs a running session whose media events are
 * owned by native code; start takes the duration in seconds and a volume from 0 to 1.
 */
public final class MediaEvents {
    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (!adSession.getConfiguration().isNativeMediaEventsOwner()) {
            throw new IllegalStateException("Cannot create MediaEvents for JavaScript AdSession");
        }
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
        adSession.checkRunning();
    }

    public void firstQuartile() {
        adSession.checkRunning();
    }

    public void midpoint() {
        adSession.checkRunning();
    }

    public void thirdQuartile() {
        adSession.checkRunning();
    }

    public void complete() {
        adSession.checkRunning();
    }

    public void pause() {
        adSession.checkRunning();
    }

    public void resume() {
        adSession.checkRunning();
    }

    public void bufferStart() {
        adSession.checkRunning();
    }

    public void bufferFinish() {
        adSession.checkRunning();
    }

    public void skipped() {
        adSession.checkRunning();
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        adSession.checkRunning();
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
        adSession.checkRunning();
    }

    private static void checkVolume(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }
}
