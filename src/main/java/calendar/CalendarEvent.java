/*
 * Holds a card's calendar event fields as text, read and written through plain accessors.
 */
package calendar;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * A card's calendar event as the ad response describes it. Start and end times are text in the
 * "yyyy-MM-dd HH:mm" form that CalendarEvents parses; frequency and its count make the event's
 * repeat rule. The response carries no zone, so the event keeps the device zone.
 */
public class CalendarEvent implements Serializable {
    private String title;
    private String description;
    private String frequency;
    private String frequencyCount;
    private String startTime;
    private String endTime;
    private String location;
    /**
     * Taken from the device when the object is built. The class is Serializable and the field is
     * not transient, so an event that travels serialized keeps the zone it was built with, not the
     * receiver's.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getFrequencyCount() {
        return frequencyCount;
    }

    public void setFrequencyCount(String frequencyCount) {
        this.frequencyCount = frequencyCount;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLocation() {
        return location;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
