/*
 * Reuses the VAST handling of AdUnit unchanged, reports itself as VPAID, and adds inline and
 * autoPlay flags that both start false.
 */
package ad.model;

/**
 * A VAST ad whose media file is a JavaScript VPAID creative, played in a web view.
 */
public class VpaidAd extends AdUnit {
    private boolean inline;
    private boolean autoPlay;

    @Override
    public boolean isVpaid() {
        return true;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
