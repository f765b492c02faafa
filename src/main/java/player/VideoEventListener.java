package player;

import android.media.MediaPlayer;

import constants.VideoEvent;

/**
 * What the video view reports to its presenter, and the events a player session fires through it.
 */
public interface VideoEventListener {
    void onPrepared(MediaPlayer mediaPlayer);

    void onCompletion();

    void onVideoError(String text);

    void onInfo(int what);

    void onBufferingUpdate(int percent);

    void onVideoPaused();

    void onVideoResumed();

    void onMuteChanged(boolean soundOn);

    void fireVideoEvent(VideoEvent event);
}
