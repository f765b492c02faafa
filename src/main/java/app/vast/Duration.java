/*
 * Stores a span as four separate parts and rebuilds the total in getMillis, so parts set through
 * withMinutes or withSeconds are not normalized: ofHours(1).withMinutes(90) gives 9,000,000 ms,
 * the same as 2.5 hours. Every factory and with-method returns a new instance.
 */
package app.vast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A VAST time span ("hh:mm:ss" or milliseconds), kept as hours, minutes, seconds and
 * milliseconds; immutable.
 */
public final class Duration implements Serializable {
    public static final Duration ZERO = new Duration(0, 0, 0, 0);

    private final long hours;
    private final long minutes;
    private final long seconds;
    private final long millis;

    private Duration(long hours, long minutes, long seconds, long millis) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.millis = millis;
    }

    public static Duration ofMillis(long millis) {
        // Splits milliseconds into parts: 3,723,500 ms gives 1 h, 2 min, 3 s and 500 ms, and
        // getMillis turns them back into 3,723,500.
        return new Duration(millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }

    public static Duration ofHours(long hours) {
        return new Duration(hours, 0, 0, 0);
    }

    public Duration withMinutes(long minutes) {
        return new Duration(hours, minutes, seconds, millis);
    }

    public Duration withSeconds(long seconds) {
        return new Duration(hours, minutes, seconds, millis);
    }

    /**
     * @return the whole span in milliseconds
     */
    public long getMillis() {
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }

    public long toMillis() {
        return getMillis();
    }

    public long getValue() {
        return getMillis();
    }

    /**
     * @return the parts of the span under "hours", "minutes" and "seconds"
     */
    public HashMap<String, Integer> getParts() {
        // Milliseconds are left out and each part is cast to int, so 1 h 2 min 3 s 500 ms gives
        // {hours=1, minutes=2, seconds=3}.
        HashMap<String, Integer> attributes = new HashMap<>();
        attributes.put("hours", (int) hours);
        attributes.put("minutes", (int) minutes);
        attributes.put("seconds", (int) seconds);
        return attributes;
    }

    @Override
    public String toString() {
        return getMillis() + "ms";
    }
}
