/*
 * Lets a presenter report its part's start, failure and close to its host.
 */
package app.video;

/**
 * What a presenter tells the fragment that shows it.
 */
public interface AdCallback {
    void onAdStarted();

    void onAdError();

    void onAdClosed(boolean backPressed, boolean completed);
}
