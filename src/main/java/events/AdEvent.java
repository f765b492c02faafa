/*
 * AdEventTracker.trackEvent passes these to OmidManager, but only for ads that are measured.
 */
package events;

/**
 * The playback events of a video ad that are reported to ad measurement (Open Measurement).
 */
public enum AdEvent {
    AD_EVT_START,
    AD_EVT_FIRST_QUARTILE,
    AD_EVT_MID_POINT,
    AD_EVT_THIRD_QUARTILE,
    AD_EVT_COMPLETE,
    AD_EVT_PAUSED,
    AD_EVT_PLAYING,
    AD_EVT_SKIPPED
}
