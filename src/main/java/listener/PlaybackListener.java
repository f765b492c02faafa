/*
 * Declares only the three callbacks, with no default behaviour; implementers decide what each
 * means.
 */
package listener;

/**
 * Told of each tick of the playback timer, and when the device stops or starts taking part
 * (screen off or on) while the ad plays.
 */
public interface PlaybackListener {
    void onPlaybackTick(long time);

    void onRecordingStopped();

    void onRecordingStarted();
}
