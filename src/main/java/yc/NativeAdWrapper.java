/*
 * Maps a native ad onto AdMob's unified native mapper once, in the constructor, and nothing is
 * copied again later. The icon and main image become images that carry only a parsed URI, built by
 * the helper at the end.
 */
package yc;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd.Image;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

import java.util.Collections;

import ad.asset.ImageAsset;
import ad.model.NativeAd;
import app.helper.StringUtils;

/**
 * A Tellalin native ad as AdMob's native ad: its title, description, call to action, icon, main
 * image and rating mapped onto the mediation mapper. The ad itself is kept as {@link #ad}.
 */
public class NativeAdWrapper extends UnifiedNativeAdMapper {
    public final NativeAd ad;

    /**
     * @param context the native request's context (not read)
     */
    public NativeAdWrapper(Context context, NativeAd nativeAd) {
        ad = nativeAd;
        setHeadline(nativeAd.title);
        setBody(nativeAd.description);
        setCallToAction(nativeAd.cta);
        // An absent asset or an empty URL leaves the icon unset instead of setting an image with
        // no URI.
        if (nativeAd.iconImage != null && StringUtils.isNotEmpty(nativeAd.iconImage.url)) {
            setIcon(image(nativeAd.iconImage));
        }
        if (nativeAd.mainImage != null && StringUtils.isNotEmpty(nativeAd.mainImage.url)) {
            setImages(Collections.singletonList(image(nativeAd.mainImage)));
        }
        // 0 is what the ad holds when the response gave no rating.
        if (nativeAd.rating > 0) {
            setStarRating((double) nativeAd.rating);
        }
    }

    private static Image image(ImageAsset asset) {
        // The URL is trimmed before parsing, and the Uri is built once, then returned on every
        // getUri call.
        final Uri uri = Uri.parse(asset.url.trim());
        return new Image() {
            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }
}
