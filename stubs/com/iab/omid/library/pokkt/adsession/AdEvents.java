package com.iab.omid.library.pokkt.adsession;

/**
 * Stand-in for the Open Measurement SDK's AdEvents (not served by any registry): the ad
 * lifecycle events that native code reports, here the impression, counted once.
 */
public final class AdEvents {
    private final AdSession adSession;
    private boolean impressionSent;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        adSession.checkRunning();
        if (!adSession.getConfiguration().isNativeImpressionOwner()) {
            throw new IllegalStateException("Impression is not owned by native");
        }
        if (impressionSent) {
            throw new IllegalStateException("Impression already occurred");
        }
        impressionSent = true;
    }
}
