/*
 * Declares the accessors a card must offer, so players and parsers can handle start and end cards
 * without knowing the implementing class. Each property has a getter and setter pair, except
 * getCardType, which is derived from the type string; CARD_TYPE_IMAGE and CARD_TYPE_HTML are its
 * only nonzero results.
 */
package ad.model;

import java.util.List;
import java.util.Map;

import app.vast.Tracker;
import calendar.CalendarEvent;

/**
 * A start (order 1) or end (order 2) card shown around the ad: an image or an HTML page.
 */
public interface AdCard {
    int CARD_TYPE_IMAGE = 1;
    int CARD_TYPE_HTML = 2;

    String getId();

    void setId(String id);

    String getUrl();

    void setUrl(String url);

    String getHtml();

    void setHtml(String html);

    String getType();

    void setType(String type);

    void setCreativeType(String creativeType);

    /**
     * CARD_TYPE_HTML for an HTML card, CARD_TYPE_IMAGE for an image card, 0 when the type is
     * unknown.
     */
    int getCardType();

    int getOrder();

    void setOrder(int order);

    double getDuration();

    void setDuration(double duration);

    String getClickThrough();

    void setClickThrough(String clickThrough);

    String getFallbackUrl();

    void setFallbackUrl(String fallbackUrl);

    int getPrefetchThreshold();

    void setPrefetchThreshold(int prefetchThreshold);

    CalendarEvent getCalendarEvent();

    void setCalendarEvent(CalendarEvent calendarEvent);

    /**
     * Trackers of this card, keyed by event, in the same shape as the trackers of Ad.
     */
    Map<String, List<Tracker>> getTrackers();

    void setTrackers(Map<String, List<Tracker>> trackers);
}
