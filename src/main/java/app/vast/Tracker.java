/*
 * Plain mutable state: the url and offset can be replaced after construction, the fired flag
 * starts false and changes only through setFired, and toString gives the bare url. The offset
 * starts at NO_OFFSET rather than null, though setOffset accepts null.
 */
package app.vast;

import java.io.Serializable;

/**
 * One tracking URL of an ad; a progress tracker also has the play time (ms) at which it fires,
 * and remembers once it has fired.
 */
public class Tracker implements Serializable {
    /**
     * The offset of a tracker that has no play time.
     */
    public static final double NO_OFFSET = -1000.0;

    private String url;
    private Double offset = NO_OFFSET;
    private boolean fired;

    public Tracker(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the play time in milliseconds, or -1000 when the tracker has none
     */
    public Double getOffset() {
        return offset;
    }

    public void setOffset(Double offset) {
        this.offset = offset;
    }

    public boolean isFired() {
        return fired;
    }

    public void setFired(boolean fired) {
        this.fired = fired;
    }

    @Override
    public String toString() {
        return url;
    }
}
