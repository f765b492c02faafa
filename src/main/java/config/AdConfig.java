/*
 * Carries one ad request's settings from AdManager through the request builder and response parser
 * to the ad activity. It is Serializable so that AdManager.showAd can pass it to the activity as
 * an Intent extra.
 */
package config;

import java.io.Serializable;

import format.AdFormat;
import nativead.NativeAdSpec;

/**
 * One ad request's settings: the screen (placement) and its size, the format asked for or set
 * from the response, the response format, whether the ad rewards ("incent"), and the native spec.
 */
public class AdConfig implements Serializable {

    /**
     * The key under which AdManager caches the screen's ad and registers the listener that hears
     * about it.
     */
    public String screenId;
    /**
     * 0 means the device screen size is sent.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * NONE until a format is asked for; AdResponseParser.extractAdMarkup sets it from the response.
     */
    public AdFormat adFormat = AdFormat.NONE;
    /**
     * The response's "response_format", which names the parser to use.
     */
    public int responseFormat;
    /**
     * The response formats: the server's JSON campaign (AdResponseParser.parseAdResponse), a VAST
     * document (parseVastResponse), an OpenRTB native response (parseNativeAd).
     */
    public static final int RESPONSE_FORMAT_JSON = 1;
    public static final int RESPONSE_FORMAT_VAST = 2;
    public static final int RESPONSE_FORMAT_NATIVE = 3;
    /**
     * The response's "incent": whether the ad rewards the user.
     */
    public boolean incent;
    /**
     * The native request's spec; null for other formats.
     */
    public NativeAdSpec nativeSpec;

    /**
     * Returns the screen id itself, since no separate display name is kept.
     */
    public String getScreenName() {
        return screenId;
    }
}
