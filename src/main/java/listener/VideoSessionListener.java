/*
 * Implementers receive the player's VideoEventListener through setVideoEventListener so they can
 * report events back; onRotationChanged passes the new rotation value.
 */
package listener;

import player.VideoEventListener;

/**
 * A player session that follows the ad's video (such as a 360 player extension): told when the
 * ad shows, pauses, rotates and is released.
 */
public interface VideoSessionListener {
    void onShow();

    void onPause();

    void onRelease();

    void onRotationChanged(int rotation);

    void setVideoEventListener(VideoEventListener listener);
}
