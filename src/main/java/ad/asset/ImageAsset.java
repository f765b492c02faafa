/*
 * Holds one native-ad image as plain public fields; the constructor sets only the url, so width
 * and height stay null until assigned.
 */
package ad.asset;

import java.io.Serializable;

/**
 * An image of a native ad: its url and the width and height the server gives.
 */
public class ImageAsset implements Serializable {
    public String url;
    /**
     * Width and height are kept as the strings the server sent, with no parsing or checks.
     */
    public String width;
    public String height;

    public ImageAsset(String url) {
        this.url = url;
    }
}
