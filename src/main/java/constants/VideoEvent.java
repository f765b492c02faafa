/*
 * Maps each ad event to the key under which its trackers are looked up. getKey, getValue and
 * getName all return that same key, so callers can use any of them.
 */
package constants;

/**
 * Ad events; the key is the tracker map's key, the VAST event name where VAST has one.
 */
public enum VideoEvent {
    VIDEO_EVENT_IMPRESSION("Impression"),
    VIDEO_EVENT_LOADED("loaded"),
    VIDEO_EVENT_START("start"),
    VIDEO_EVENT_CREATIVE_VIEW("creativeView"),
    VIDEO_EVENT_FIRSTQUARTILE("firstQuartile"),
    VIDEO_EVENT_MIDPOINT("midpoint"),
    VIDEO_EVENT_THIRDQUARTILE("thirdQuartile"),
    VIDEO_EVENT_COMPLETE("complete"),
    VIDEO_EVENT_PROGRESS("progress"),
    VIDEO_EVENT_MUTE("mute"),
    VIDEO_EVENT_UNMUTE("unmute"),
    VIDEO_EVENT_PAUSE("pause"),
    VIDEO_EVENT_SKIP("skip"),
    VIDEO_EVENT_CLOSE("close"),
    VIDEO_EVENT_CLOSE_LINEAR("closeLinear"),
    VIDEO_EVENT_REPLAY("Replay"),
    /**
     * VIEW_CLICK and CUSTOM_CLICK share the key "ClickTracking", so both resolve to the same
     * tracker entry and the key alone cannot tell them apart.
     */
    VIDEO_EVENT_VIEW_CLICK("ClickTracking"),
    VIDEO_EVENT_CUSTOM_CLICK("ClickTracking"),
    VIDEO_EVENT_FILE_ERROR("Error"),
    VIDEO_EVENT_PLAY_ERROR("playError"),
    VIDEO_EVENT_GRATIFICATION("gratification"),
    VIDEO_EVENT_PLAY_BUTTON_CLICK("playButtonClick"),
    VIDEO_EVENT_END_CARD_VIEW("endCardView"),
    VIDEO_EVENT_END_CARD_CLICK("endCardClick"),
    VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION("publisherViewableImpression"),
    VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION("vendorViewableImpression");

    private final String key;

    VideoEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return key;
    }

    public String getName() {
        return key;
    }
}
