/*
 * A lazily created singleton that only stores values: setters keep whatever they are given, with
 * no checks, and getters return it, several under names that differ from their fields. Identity
 * values (udid, opt-in user id, advertising id, limited tracking) sit apart from the server-driven
 * settings. Until a setter runs, most fields hold Java defaults (null or 0), while a few have
 * their own starting values. Only getInstance is synchronized; the fields are plain and not
 * volatile.
 */
package app.settings;

/**
 * The SDK's process-wide settings: the device identifiers the request sends, and the global and
 * player settings that each ad response overwrites (AdResponseParser.applyGlobalConfig).
 */
public class AdSettings {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static AdSettings instance;

    private String udid;
    private String optUserId;
    private String advertisingId;
    /**
     * False until setLimitedTracking is called.
     */
    private boolean limitedTracking;

    private String branding;
    private int httpRequestsTimeout;
    private String omJsServicePath;

    /**
     * 3 and "3" hold until a setter replaces them; the cached-video cap is kept as text and is not
     * parsed here.
     */
    private int videoCacheTtl = 3;
    private String maxCachedVideos = "3";
    /**
     * Starts at 0, which getSkipConfirmMode treats as neither 1 nor -1, so the defaults decide.
     */
    private int skipConfirmShowDialog;
    private String skipConfirmMessage;
    private String skipConfirmYesLabel;
    private String skipConfirmNoLabel;
    private String skipConfirmTimerMessage;
    private String incentMessage;
    private String learnMoreMessage;
    /**
     * Starts at 0, the "leave it to the defaults" value of getMuteButtonMode.
     */
    private int showMute;
    private String vpaidBackgroundImage;
    private boolean trackViewability;
    /**
     * 120 and "Video Paused" are the values returned before any setter replaces them.
     */
    private int viewabilityPauseDuration = 120;
    private String viewabilityText = "Video Paused";
    private int backDisableFlag;
    private int collectFeedback;
    private String htmlWrapperPath;
    private String mraidAndroidPath;
    private String feedbackHtmlPath;
    private String vpaidHtmlWrapperPath;
    private String gtResAnd;
    private int gestureFetchInterval;
    /**
     * The server's "blocked_category", sent back as [BLOCKEDADCATEGORIES].
     */
    private String blockedCategory = "";

    private String borderImageUrl;
    private String closeButtonUrl;
    private String frame9SliceParams;
    private String padding;
    private String backgroundColor;

    /**
     * synchronized, so two threads that call this first at the same time still share one instance.
     */
    public static synchronized AdSettings getInstance() {
        if (instance == null) {
            instance = new AdSettings();
        }
        return instance;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getOptUserId() {
        return optUserId;
    }

    public void setOptUserId(String optUserId) {
        this.optUserId = optUserId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public boolean isLimitedTracking() {
        return limitedTracking;
    }

    public void setLimitedTracking(boolean limitedTracking) {
        this.limitedTracking = limitedTracking;
    }

    public String getBlockedAdCategories() {
        return blockedCategory;
    }

    public void setBlockedCategory(String blockedCategory) {
        this.blockedCategory = blockedCategory;
    }

    /**
     * The value is stored as given and read back through getBrandingUrl.
     */
    public void setBranding(String branding) {
        this.branding = branding;
    }

    public void setHttpRequestsTimeout(int httpRequestsTimeout) {
        this.httpRequestsTimeout = httpRequestsTimeout;
    }

    public void setOmJsServicePath(String omJsServicePath) {
        this.omJsServicePath = omJsServicePath;
    }

    /**
     * Where the Open Measurement service script is served ("om_js_service_path").
     */
    public String getOmJsServicePath() {
        return omJsServicePath;
    }

    public void setVideoCacheTtl(int videoCacheTtl) {
        this.videoCacheTtl = videoCacheTtl;
    }

    public void setMaxCachedVideos(String maxCachedVideos) {
        this.maxCachedVideos = maxCachedVideos;
    }

    public void setSkipConfirmShowDialog(int skipConfirmShowDialog) {
        this.skipConfirmShowDialog = skipConfirmShowDialog;
    }

    public void setSkipConfirmMessage(String skipConfirmMessage) {
        this.skipConfirmMessage = skipConfirmMessage;
    }

    public void setSkipConfirmYesLabel(String skipConfirmYesLabel) {
        this.skipConfirmYesLabel = skipConfirmYesLabel;
    }

    public void setSkipConfirmNoLabel(String skipConfirmNoLabel) {
        this.skipConfirmNoLabel = skipConfirmNoLabel;
    }

    public void setSkipConfirmTimerMessage(String skipConfirmTimerMessage) {
        this.skipConfirmTimerMessage = skipConfirmTimerMessage;
    }

    public void setIncentMessage(String incentMessage) {
        this.incentMessage = incentMessage;
    }

    public void setLearnMoreMessage(String learnMoreMessage) {
        this.learnMoreMessage = learnMoreMessage;
    }

    public void setShowMute(int showMute) {
        this.showMute = showMute;
    }

    public void setVpaidBackgroundImage(String vpaidBackgroundImage) {
        this.vpaidBackgroundImage = vpaidBackgroundImage;
    }

    public void setTrackViewability(boolean trackViewability) {
        this.trackViewability = trackViewability;
    }

    public void setViewabilityPauseDuration(int viewabilityPauseDuration) {
        this.viewabilityPauseDuration = viewabilityPauseDuration;
    }

    public void setViewabilityText(String viewabilityText) {
        this.viewabilityText = viewabilityText;
    }

    public void setBackDisableFlag(int backDisableFlag) {
        this.backDisableFlag = backDisableFlag;
    }

    public void setCollectFeedback(int collectFeedback) {
        this.collectFeedback = collectFeedback;
    }

    public void setHtmlWrapperPath(String htmlWrapperPath) {
        this.htmlWrapperPath = htmlWrapperPath;
    }

    public void setMraidAndroidPath(String mraidAndroidPath) {
        this.mraidAndroidPath = mraidAndroidPath;
    }

    public void setFeedbackHtmlPath(String feedbackHtmlPath) {
        this.feedbackHtmlPath = feedbackHtmlPath;
    }

    public void setVpaidHtmlWrapperPath(String vpaidHtmlWrapperPath) {
        this.vpaidHtmlWrapperPath = vpaidHtmlWrapperPath;
    }

    public void setGtResAnd(String gtResAnd) {
        this.gtResAnd = gtResAnd;
    }

    public void setGestureFetchInterval(int gestureFetchInterval) {
        this.gestureFetchInterval = gestureFetchInterval;
    }

    public void setBorderImageUrl(String borderImageUrl) {
        this.borderImageUrl = borderImageUrl;
    }

    public void setCloseButtonUrl(String closeButtonUrl) {
        this.closeButtonUrl = closeButtonUrl;
    }

    public void setFrame9SliceParams(String frame9SliceParams) {
        this.frame9SliceParams = frame9SliceParams;
    }

    public void setPadding(String padding) {
        this.padding = padding;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Returns the value stored by setBranding, null until it runs.
     */
    public String getBrandingUrl() {
        return branding;
    }

    public String getSkipConfirmMessage() {
        return skipConfirmMessage;
    }

    public String getSkipConfirmYesLabel() {
        return skipConfirmYesLabel;
    }

    public String getSkipConfirmNoLabel() {
        return skipConfirmNoLabel;
    }

    /**
     * The server's "skip_confirm_show_dialog": 1 always asks, -1 never, else the defaults decide.
     */
    public int getSkipConfirmMode() {
        return skipConfirmShowDialog;
    }

    /**
     * The skip countdown text ("skip_confirm_timer_message"), "##" standing for the seconds.
     */
    public String getSkipMessage() {
        return skipConfirmTimerMessage;
    }

    /**
     * The reward countdown text ("incent_message").
     */
    public String getRewardMessage() {
        return incentMessage;
    }

    /**
     * Returns learnMoreMessage, null until setLearnMoreMessage runs.
     */
    public String getLearnMoreText() {
        return learnMoreMessage;
    }

    /**
     * The server's "show_mute": 1 shows the mute button, -1 hides it, 0 leaves it to the defaults.
     */
    public int getMuteButtonMode() {
        return showMute;
    }

    /**
     * The text shown while the device is idle ("viewability_text").
     */
    public String getIdleText() {
        return viewabilityText;
    }

    /**
     * Returns the raw int that setCollectFeedback stored; its meaning is left to the caller.
     */
    public int getCollectFeedback() {
        return collectFeedback;
    }

    /**
     * The server's "feedback_html_path": the URL that takes the user's feedback on an ad.
     */
    public String getFeedbackHtmlPath() {
        // Null until setFeedbackHtmlPath runs.
        return feedbackHtmlPath;
    }
}
