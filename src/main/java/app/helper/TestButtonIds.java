/*
 * Holds public, mutable static string ids, each prefixed test_, for finding the skip, replay,
 * mute, feedback, click-through and play buttons in tests.
 */
package app.helper;

public class TestButtonIds {
    public static String skipButtonTestId = "test_skipButton";
    public static String replayButtonTestId = "test_replayButton";
    public static String muteButtonTestId = "test_muteButton";
    public static String submitFeedbackButtonTestId = "test_submitFeedbackButton";
    public static String clickThruButtonTestId = "test_clickThruButton";
    public static String osPlayButtonTestId = "test_OSPlayButton";
}
