package com.google.android.gms.ads;

/**
 * Stand-in for Google's mediation API (not served by any registry): the app's video options of a
 * native request, here whether videos start muted.
 */
public class VideoOptions {
    private final boolean startMuted;

    public VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public boolean getStartMuted() {
        return startMuted;
    }
}
