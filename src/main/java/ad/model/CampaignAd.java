/*
 * Holds a campaign described in the server's own format, in private fields with setters, and maps
 * them onto the generic Ad getters by overriding them. The form url becomes the video url, the
 * video click-through becomes the click url, gratification info and time become the reward, and
 * the view cost string becomes vc. Two setters also write base fields, so skipTime and baseUrl
 * follow skipOffset and webViewBaseUrl only when those are set through them. Because
 * getTrackingParams is not overridden, getAdTag always returns null for a campaign.
 */
package ad.model;

import java.util.HashMap;

import app.vast.NumberUtils;

/**
 * A JSON campaign: a video or web creative described by the server's own response format.
 */
public class CampaignAd extends Ad {
    public boolean canZoom;
    public boolean canOpenExternal;
    /**
     * canAutoPlay and shouldAskPermission start true, and the other public flags start false, when
     * the response never sets them.
     */
    public boolean canAutoPlay = true;
    public boolean canScroll;
    public boolean shouldAskPermission = true;
    private String campaignFormUrl;
    private String creativeFormat;
    private String gratificationInfo;
    private int gratificationTime;
    private String interstitialCreative;
    private float overlayRatio;
    private float skipOffset;
    private String skipText;
    private String videoClickThrough;
    private HashMap<String, Integer> videoDuration;
    private String videoPlacementType;
    private String viewCost;
    private String viewabilityAction;
    private String webViewBaseUrl;
    private String hapticFeedback;
    private int bannerRefreshRate;
    private boolean coppaEnabled;

    public String getCampaignFormUrl() {
        return campaignFormUrl;
    }

    public void setCampaignFormUrl(String campaignFormUrl) {
        this.campaignFormUrl = campaignFormUrl;
    }

    public String getCreativeFormat() {
        return creativeFormat;
    }

    public void setCreativeFormat(String creativeFormat) {
        this.creativeFormat = creativeFormat;
    }

    public String getGratificationInfo() {
        return gratificationInfo;
    }

    public void setGratificationInfo(String gratificationInfo) {
        this.gratificationInfo = gratificationInfo;
    }

    public int getGratificationTime() {
        return gratificationTime;
    }

    public void setGratificationTime(int gratificationTime) {
        this.gratificationTime = gratificationTime;
    }

    public String getInterstitialCreative() {
        return interstitialCreative;
    }

    public void setInterstitialCreative(String interstitialCreative) {
        this.interstitialCreative = interstitialCreative;
    }

    public float getOverlayRatio() {
        return overlayRatio;
    }

    public void setOverlayRatio(float overlayRatio) {
        this.overlayRatio = overlayRatio;
    }

    public float getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(float skipOffset) {
        this.skipOffset = skipOffset;
        // Truncates toward zero into the base skipTime, so getSkipTime follows the campaign's
        // offset; for example 5.9 gives 5 and 0.5 gives 0. Calling setSkipTime directly leaves
        // skipOffset unchanged.
        this.skipTime = (int) skipOffset;
    }

    public String getSkipText() {
        return skipText;
    }

    public void setSkipText(String skipText) {
        this.skipText = skipText;
    }

    public String getVideoClickThrough() {
        return videoClickThrough;
    }

    public void setVideoClickThrough(String videoClickThrough) {
        this.videoClickThrough = videoClickThrough;
    }

    public HashMap<String, Integer> getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(HashMap<String, Integer> videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getVideoPlacementType() {
        return videoPlacementType;
    }

    public void setVideoPlacementType(String videoPlacementType) {
        this.videoPlacementType = videoPlacementType;
    }

    public String getViewCost() {
        return viewCost;
    }

    public void setViewCost(String viewCost) {
        this.viewCost = viewCost;
    }

    public String getViewabilityAction() {
        return viewabilityAction;
    }

    public void setViewabilityAction(String viewabilityAction) {
        this.viewabilityAction = viewabilityAction;
    }

    public String getWebViewBaseUrl() {
        return webViewBaseUrl;
    }

    public void setWebViewBaseUrl(String webViewBaseUrl) {
        this.webViewBaseUrl = webViewBaseUrl;
        // Copied into baseUrl so that Ad.getBaseUrl, which is not overridden, returns this value.
        this.baseUrl = webViewBaseUrl;
    }

    public String getHapticFeedback() {
        return hapticFeedback;
    }

    public void setHapticFeedback(String hapticFeedback) {
        this.hapticFeedback = hapticFeedback;
    }

    public int getBannerRefreshRate() {
        return bannerRefreshRate;
    }

    public void setBannerRefreshRate(int bannerRefreshRate) {
        this.bannerRefreshRate = bannerRefreshRate;
    }

    public boolean isCoppaEnabled() {
        return coppaEnabled;
    }

    public void setCoppaEnabled(boolean coppaEnabled) {
        this.coppaEnabled = coppaEnabled;
    }

    @Override
    public String getClickThroughUrl() {
        // Reads videoClickThrough, so the base clickThroughUrl field is ignored for campaigns.
        return videoClickThrough;
    }

    @Override
    public String getVideoUrl() {
        // Through this override, Ad.getVideoPath and getVideoData use the campaign form url; a
        // campaign without one gives null rather than "".
        return campaignFormUrl;
    }

    @Override
    public String getRewardMessage() {
        return gratificationInfo;
    }

    @Override
    public int getRewardTime() {
        // gratificationTime starts at 0, which by the rule of Ad means the whole video must be
        // seen.
        return gratificationTime;
    }

    @Override
    public double getVc() {
        // The view cost arrives as a string and is parsed on every call with 0 as the fallback;
        // for example "0.25" gives 0.25.
        return NumberUtils.parseDouble(viewCost, 0);
    }

    /**
     * A web creative (an interstitial's markup or a campaign form page) rather than a video.
     */
    public boolean isWebCreative() {
        // The interstitial creative counts only when it is non-blank after trimming. The format
        // must be exactly "ar", case included, so "AR" does not qualify.
        return (interstitialCreative != null && interstitialCreative.trim().length() > 0) || "ar".equals(creativeFormat);
    }
}
