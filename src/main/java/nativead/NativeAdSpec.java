package nativead;

import java.io.Serializable;

/**
 * What a native ad request asks for, sent as the OpenRTB native request that
 * RequestBuilder.buildNativeRequest builds, and what the response must carry. A value of -1 in
 * imageRequired, videoRequired or vastTagMode leaves that asset out.
 */
public class NativeAdSpec implements Serializable {

    public String ver = "1.2";
    /**
     * OpenRTB context 1: content-centric, sub type 10: general.
     */
    public int context = 1;
    public int contextSubtype = 10;
    /**
     * OpenRTB placement type 1: in the feed; one placement, first in its sequence.
     */
    public int placementType = 1;
    public int placementCount = 1;
    public int sequence = 0;

    public int assetUrlSupport = 0;
    public int durationUrlSupport = 0;
    public int privacy = 0;

    public int titleLength = 90;
    public int descriptionLength = 140;
    public int ctaLength = 15;
    public int sponsoredLength = 25;

    /**
     * The icon's required flag; -1 leaves the icon out of the request.
     */
    public int imageRequired = 0;
    public int iconMinWidth = 50;
    public int iconMinHeight = 50;
    public int imageMinWidth = 300;
    public int imageMinHeight = 250;
    /**
     * 1: a response without a main image gives no ad.
     */
    public int mainImageRequired = 0;

    /**
     * The video's required flag; -1 leaves the video out of the request.
     */
    public int videoRequired = 0;
    public int videoMinDuration = 5;
    public int videoMaxDuration = 60;
    /**
     * -1: the response's VAST tag is ignored.
     */
    public int vastTagMode = 0;

    /**
     * Whether a native video starts without sound (the mediation request's video options).
     */
    private boolean startMuted = true;

    public boolean isMuted() {
        return startMuted;
    }

    public void setStartMuted(boolean startMuted) {
        this.startMuted = startMuted;
    }
}
