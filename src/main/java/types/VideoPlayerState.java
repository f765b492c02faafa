package types;

/**
 * The state that the presenter asks of the video view.
 */
public enum VideoPlayerState {
    VIDEO_PLAYER_NONE,
    VIDEO_PLAYER_PLAY,
    VIDEO_PLAYER_PAUSE
}
