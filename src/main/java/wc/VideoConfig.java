package wc;

import java.io.Serializable;

/**
 * The app's defaults for the video player, set through AdManager.setVideoConfig: skip time and
 * whether skipping, its confirmation, the mute button and sound are on, and the player texts.
 * Empty texts fall back to the built-in ones.
 */
public class VideoConfig implements Serializable {
    private int skipTime;
    private boolean skipEnabled = true;
    private boolean skipConfirmEnabled = true;
    private boolean muteButtonEnabled = true;
    private boolean audioEnabled = true;
    private String skipConfirmMessage = "";
    private String skipConfirmYes = "";
    private String skipConfirmNo = "";
    private String skipText = "";
    private String rewardText = "";

    /**
     * @param skipTime seconds after which the video may be skipped when the ad gives none
     */
    public void setSkipTime(int skipTime) {
        this.skipTime = skipTime;
    }

    public int getDefaultSkipTime() {
        return skipTime;
    }

    public boolean isSkipEnabled() {
        return skipEnabled;
    }

    public boolean isSkipConfirmEnabled() {
        return skipConfirmEnabled;
    }

    public boolean isMuteButtonEnabled() {
        return muteButtonEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public String getSkipConfirmMessage() {
        return skipConfirmMessage;
    }

    public String getSkipConfirmYes() {
        return skipConfirmYes;
    }

    public String getSkipConfirmNo() {
        return skipConfirmNo;
    }

    public String getSkipText() {
        return skipText;
    }

    public String getRewardText() {
        return rewardText;
    }
}
