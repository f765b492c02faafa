package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAdOptions;

/**
 * Stand-in for Google's mediation API (not served by any registry): a native ad request, here its
 * options.
 */
public interface NativeMediationAdRequest {
    NativeAdOptions getNativeAdRequestOptions();
}
