/*
 * Maps a numeric kind to a fresh, empty ad subclass that the caller then fills.
 */
package ad.model;

/**
 * Makes the ad object for a parsed response: 0 a VAST video unit, 1 a VPAID unit, 2 a JSON
 * campaign, 3 a native ad.
 */
public final class AdFactory {
    public static Ad create(int kind) {
        switch (kind) {
            case 0:
                return new AdUnit();
            case 1:
                return new VpaidAd();
            case 2:
                return new CampaignAd();
            case 3:
                return new NativeAd();
            default:
                // Any other kind, for example 4 or -1, fails at once instead of returning null.
                throw new IllegalArgumentException("Unknown ad kind " + kind);
        }
    }
}
