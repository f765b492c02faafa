package com.google.android.gms.ads.formats;

import android.net.Uri;

/**
 * Stand-in for Google's mediation API (not served by any registry): the native ad types that a
 * mapper hands to AdMob, here only its image.
 */
public class NativeAd {

    /**
     * An image asset of a native ad, given by its uri.
     */
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
