/*
 * Keeps the native assets as public fields filled by the parser, with an optional VastAd that
 * serves as the tracking parameters when present. destroy drops the VAST data, trackers and images
 * but leaves the text fields in place.
 */
package ad.model;

import java.util.HashMap;

import ad.asset.ImageAsset;
import app.vast.VastAd;

/**
 * A native ad: the assets that the app lays out itself, its click url and, optionally, a VAST
 * video.
 */
public class NativeAd extends Ad {
    public String title;
    public String description;
    public String subtitle;
    public String sponsored;
    public float rating;
    public String likes;
    public String downloads;
    public String price;
    public String salePrice;
    public String phone;
    public String address;
    public String displayUrl;
    public String cta;
    public ImageAsset iconImage;
    public ImageAsset mainImage;
    public String clickUrl;
    public String fallbackUrl;
    private VastAd vastAd;

    public VastAd getVastAd() {
        return vastAd;
    }

    public void setVastAd(VastAd vastAd) {
        this.vastAd = vastAd;
    }

    /**
     * Releases what the ad holds once the app is done with it (its VAST video, trackers and
     * images); the ad counts as closed afterwards.
     */
    public void destroy() {
        vastAd = null;
        // Replaced by an empty map rather than null, so base methods such as getErrorTrackers
        // still work after destroy and simply find nothing.
        trackers = new HashMap<>();
        iconImage = null;
        mainImage = null;
        closed = true;
    }

    @Override
    public VastAd getTrackingParams() {
        return vastAd;
    }
}
