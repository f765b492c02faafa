/*
 * Holds the state every ad kind shares, with defaults that make an unset ad read as empty: strings
 * start as "", lists and the tracker map as empty collections, and the replay mode as none.
 * Subclasses fill the protected fields directly or override getters to read their own data
 * instead. Because getVideoPath, getVideoData and getAdTag call the overridable getVideoUrl and
 * getTrackingParams, such an override changes them too. Several hooks (isVpaid, getIdleMode,
 * getImpressionUrls, getOverlayTime, getOverlayPath, getTrackingParams) return fixed defaults here
 * for subclasses to replace.
 */
package ad.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;

import ad.nielsen.NielsenData;
import app.helper.SdkUtils;
import app.settings.AdAction;
import app.vast.Tracker;
import app.vast.VastAd;
import constants.VideoEvent;
import verification.OmidVendor;

/**
 * A parsed ad: what every kind of ad holds (offer, trackers by event, cards, extra actions,
 * measurement vendors).
 */
public abstract class Ad implements Serializable {
    protected String offerId = "";
    protected String offerTitle = "";
    /**
     * The map is public and also settable. Each key is an event key such as a VideoEvent key and
     * maps to that event's trackers; a key with no entry gives null from get.
     */
    public Map<String, List<Tracker>> trackers = new HashMap<>();
    protected List<AdCard> cards = new ArrayList<>();
    protected List<AdAction> extraActions = new ArrayList<>();
    protected String overlayUrl = "";
    protected String gestureInfo = "";
    protected boolean is360Video;
    protected boolean omidEnabled;
    protected List<OmidVendor> omidVendors = new ArrayList<>();
    protected NielsenData nielsenData;
    protected String clickThroughUrl = "";
    protected String videoUrl = "";
    protected String rewardMessage = "";
    protected int rewardTime;
    protected double vc;
    protected int skipTime;
    protected ReplayMode replayMode = ReplayMode.REPLAY_MODE_NONE;
    protected String baseUrl = "";
    /**
     * Kept private with its own accessors, unlike the parsed fields, so subclasses change it only
     * through setGratified.
     */
    private boolean gratified;
    private String playbackStatus = "";
    /**
     * Set once the ad has been played through and is being played again.
     */
    public boolean replayed;
    /**
     * Set when the user closed or skipped the ad before its end.
     */
    public boolean closed;

    /**
     * What the player offers when the video ends: nothing, or a replay button.
     */
    public enum ReplayMode {
        REPLAY_MODE_NONE,
        REPLAY_MODE_VIDEO
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public Map<String, List<Tracker>> getTrackers() {
        return trackers;
    }

    public void setTrackers(Map<String, List<Tracker>> trackers) {
        this.trackers = trackers;
    }

    public List<AdCard> getCards() {
        return cards;
    }

    /**
     * The first card of the given order (1 start, 2 end), or null.
     */
    public AdCard getCard(int order) {
        // Scans in list order and stops at the first match, so a second card with the same order
        // is never returned; an empty list, or an order that no card has, gives null.
        for (AdCard card : cards) {
            if (card.getOrder() == order) {
                return card;
            }
        }
        return null;
    }

    public List<AdAction> getExtraActions() {
        return extraActions;
    }

    public void setExtraActions(List<AdAction> extraActions) {
        this.extraActions = extraActions;
    }

    public String getOverlayUrl() {
        return overlayUrl;
    }

    public void setOverlayUrl(String overlayUrl) {
        this.overlayUrl = overlayUrl;
    }

    public String getGestureInfo() {
        return gestureInfo;
    }

    public void setGestureInfo(String gestureInfo) {
        this.gestureInfo = gestureInfo;
    }

    public boolean is360Video() {
        return is360Video;
    }

    public void set360Video(boolean is360Video) {
        this.is360Video = is360Video;
    }

    public boolean isVpaid() {
        // Among the subclasses shown, only VpaidAd overrides this to return true.
        return false;
    }

    public boolean isOmidEnabled() {
        return omidEnabled;
    }

    public void setOmidEnabled(boolean omidEnabled) {
        this.omidEnabled = omidEnabled;
    }

    public List<OmidVendor> getOmidVendors() {
        return omidVendors;
    }

    public void setOmidVendors(List<OmidVendor> omidVendors) {
        this.omidVendors = omidVendors;
    }

    /**
     * The verification vendors that measure the ad in its own web page (VPAID).
     */
    public List<OmidVendor> getVerificationResources() {
        // Returns the same list object as getOmidVendors, so both read and change the same
        // vendors.
        return omidVendors;
    }

    public NielsenData getNielsenData() {
        return nielsenData;
    }

    public void setNielsenData(NielsenData nielsenData) {
        this.nielsenData = nielsenData;
    }

    /**
     * The actions shown over the video.
     */
    public List<AdAction> getActions() {
        // Returns the extraActions list itself, not a new list, so a caller's changes alter the
        // ad; AdUnit overrides this with a fresh merged list.
        return extraActions;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * The place of the cached video file of this ad for the given network.
     */
    public String getVideoPath(Context context, String networkName) {
        // Goes through getVideoUrl rather than the field, so a subclass override decides which
        // path is computed; for a CampaignAd that is its form url.
        return SdkUtils.getVideoPath(context, getVideoUrl(), networkName);
    }

    public List<Tracker> getErrorTrackers() {
        // Looks up the file-error event key; when the ad has no trackers for that key the result
        // is null, not an empty list.
        return trackers.get(VideoEvent.VIDEO_EVENT_FILE_ERROR.getKey());
    }

    public String getRewardMessage() {
        return rewardMessage;
    }

    /**
     * Seconds of viewing that earn the reward, 0 when the whole video must be seen.
     */
    public int getRewardTime() {
        return rewardTime;
    }

    /**
     * The reward the ad gives.
     */
    public double getVc() {
        return vc;
    }

    /**
     * Seconds after which the ad may be skipped: 0 takes the app's default, -1 never.
     */
    public int getSkipTime() {
        return skipTime;
    }

    public void setSkipTime(int skipTime) {
        this.skipTime = skipTime;
    }

    public ReplayMode getReplayMode() {
        return replayMode;
    }

    public boolean isGratified() {
        return gratified;
    }

    public void setGratified(boolean gratified) {
        this.gratified = gratified;
    }

    public String getPlaybackStatus() {
        return playbackStatus;
    }

    public void setPlaybackStatus(String playbackStatus) {
        this.playbackStatus = playbackStatus;
    }

    /**
     * "0" ignores an idle device, "1" records it, "2" records it and pauses.
     */
    public String getIdleMode() {
        return "0";
    }

    /**
     * Impression urls beside the VAST impression trackers; none by default.
     */
    public List<Tracker> getImpressionUrls() {
        // Callers must handle null here, because the default is not an empty list.
        return null;
    }

    /**
     * Seconds into the video at which the overlay shows; 0 shows none.
     */
    public int getOverlayTime() {
        return 0;
    }

    public String getOverlayPath() {
        return "";
    }

    /**
     * The VAST data whose values fill the macros of this ad's tracker urls; null when there is
     * none.
     */
    public VastAd getTrackingParams() {
        return null;
    }

    /**
     * What the player plays: the video's url.
     */
    public Object getVideoData() {
        // Typed as Object so a subclass can hand the player something other than a url string;
        // here it is whatever getVideoUrl returns.
        return getVideoUrl();
    }

    /**
     * The url that a web page of the ad resolves its relative links against.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The VAST tag (its url or document) that a web player plays; null when the ad has none.
     */
    public String getAdTag() {
        // The base getTrackingParams returns null, so ads that do not override it, such as
        // CampaignAd, always get null here; AdUnit and NativeAd read vastTagUri from their VastAd.
        return getTrackingParams() != null ? getTrackingParams().vastTagUri : null;
    }
}
