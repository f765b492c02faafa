/*
 * Stores every card property in a private field with a plain getter and setter, and works out the
 * card type from the type string on each call. Strings start as "", order and duration at 0, the
 * prefetch threshold at 100, the calendar event at null and the tracker map empty, so a fresh card
 * reads as blank and its tracker map is never null until set so.
 */
package ad.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.vast.Tracker;
import calendar.CalendarEvent;

/**
 * The concrete card: its creative (url or inline html), order, click-through and trackers.
 */
public class AdCreative implements AdCard, Serializable {
    private String id = "";
    private String url = "";
    private String html = "";
    private String type = "";
    /**
     * Starts at 0 until set, and Ad.getCard matches the order exactly, so a card left at 0 is
     * found by neither the start nor the end lookup.
     */
    private int order;
    private double duration;
    private String clickThrough = "";
    private String fallbackUrl = "";
    private int prefetchThreshold = 100;
    private CalendarEvent calendarEvent;
    private Map<String, List<Tracker>> trackers = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCreativeType(String creativeType) {
        // An alias for setType, so getCardType sees a creative type set through either name.
        setType(creativeType);
    }

    public int getCardType() {
        // Null is read as "" and case is ignored, so "Image/PNG" and "image/png" give the same
        // result.
        String t = type == null ? "" : type.toLowerCase();
        // Html is checked before image, so a type containing both words counts as HTML. For
        // example "text/html" gives CARD_TYPE_HTML, "image/jpeg" gives CARD_TYPE_IMAGE, and
        // "video/mp4" falls through to 0.
        if (t.contains("html")) {
            return CARD_TYPE_HTML;
        }
        if (t.contains("image")) {
            return CARD_TYPE_IMAGE;
        }
        return 0;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public int getPrefetchThreshold() {
        return prefetchThreshold;
    }

    public void setPrefetchThreshold(int prefetchThreshold) {
        this.prefetchThreshold = prefetchThreshold;
    }

    public CalendarEvent getCalendarEvent() {
        return calendarEvent;
    }

    public void setCalendarEvent(CalendarEvent calendarEvent) {
        this.calendarEvent = calendarEvent;
    }

    public Map<String, List<Tracker>> getTrackers() {
        return trackers;
    }

    public void setTrackers(Map<String, List<Tracker>> trackers) {
        this.trackers = trackers;
    }
}
