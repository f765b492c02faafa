/*
 * Turns the parsed VAST data of an AdUnit into AdCreative cards on its card list. addVideoCards
 * makes image or HTML end cards (order 2) from companions and wires in click and close trackers.
 * addCardTrackers then makes cards from the VAST card entries, skipping its own end card when a
 * companion end card already exists, which holds only if addVideoCards ran first. Card custom data
 * JSON can add a fallback URL, a prefetch threshold and a calendar event. hasActiveCard tells
 * whether an ad has a card at a given order.
 */
package app.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ad.model.Ad;
import ad.model.AdCard;
import ad.model.AdCreative;
import ad.model.AdUnit;
import app.vast.Tracker;
import app.vast.VastAd;
import calendar.CalendarEvent;
import logging.Logger;
import constants.VideoEvent;

public class CardProcessor {

    /**
     * Companions are added in their sorted order. Each one with a static or HTML resource becomes
     * its own order-2 card, and one with neither is skipped.
     */
    public static void addVideoCards(AdUnit adUnit){
        if(adUnit.getVastAd().companions.size() > 0){
            Collections.sort(adUnit.getVastAd().companions);
        }
        for (VastAd.VastCompanion vastCompanion : adUnit.getVastAd().companions) {
            AdCreative adCreative;
            Map<String, List<Tracker>> trackers;
            if(StringUtils.isNotEmpty(vastCompanion.getStaticResource())) {
                // A static resource whose creative type mentions swf is skipped outright, with no
                // fallback to its HTML resource.
                if(StringUtils.isNotEmpty(vastCompanion.getCreativeType()) && vastCompanion.getCreativeType().contains("swf")){
                    continue;
                }
                adCreative = new AdCreative();
                adCreative.setType("image");
                adCreative.setUrl(vastCompanion.getStaticResource().trim());
                adCreative.setOrder(2);
                adCreative.setClickThrough(vastCompanion.getCompanionClickThrough());
                trackers = vastCompanion.getTrackers();
                // Companion click trackings go under the end-card-click key of the companion's
                // tracker map, replacing any list already there.
                trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getKey(),vastCompanion.getClickTrackings());
                Map<String, List<Tracker>> adTrackerUrls = adUnit.getVastAd().trackers;
                // The ad-level close-linear list is copied only when non-empty, so an empty list
                // never overwrites one the companion already has.
                if(adTrackerUrls != null && adTrackerUrls.containsKey(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getKey())){
                    List<Tracker> closeTrackers = adTrackerUrls.get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getKey());
                    if(closeTrackers != null && !closeTrackers.isEmpty()){
                        trackers.put(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getKey(), closeTrackers);
                    }
                }
            }else if(StringUtils.isNotEmpty(vastCompanion.getHtmlResource())){
                adCreative = new AdCreative();
                adCreative.setType("html");
                // A trimmed resource that looks like a URL is loaded by address; anything else is
                // kept untrimmed as inline markup.
                if (StringUtils.isUrl(vastCompanion.getHtmlResource().trim())) {
                    adCreative.setUrl(vastCompanion.getHtmlResource().trim());
                }else {
                    adCreative.setHtml(vastCompanion.getHtmlResource());
                }
                adCreative.setOrder(2);
                adCreative.setClickThrough(vastCompanion.getCompanionClickThrough());
                trackers = vastCompanion.getTrackers();
                trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getKey(), vastCompanion.getClickTrackings());
                Map<String, List<Tracker>> adTrackerUrls = adUnit.getVastAd().trackers;
                if(adTrackerUrls != null && adTrackerUrls.containsKey(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getKey())){
                    List<Tracker> closeTrackers = adTrackerUrls.get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getKey());
                    if(closeTrackers != null && !closeTrackers.isEmpty()){
                        trackers.put(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getKey(), closeTrackers);
                    }
                }
            }else {
                continue;
            }
            adCreative.setTrackers(trackers);
            adUnit.getCards().add(adCreative);
        }
    }

    /**
     * Builds one card per VAST card with a non-empty URL; cards without one are skipped entirely.
     */
    public static void addCardTrackers(AdUnit adUnit) {
        for (VastAd.VastCard vastCard : adUnit.getVastAd().cards) {
            if (!StringUtils.isNotEmpty(vastCard.getUrl())) continue;

            // Copying into a new HashMap keeps the click and view additions below out of the VAST
            // card's own map.
            Map<String, List<Tracker>> trackers = new HashMap<String, List<Tracker>>(vastCard.getTrackers());

            if (trackers.size() > 0) {
                Logger.info("Card Trackers:"+"Begin");
                for (String event : trackers.keySet()) {
                    for (int i = 0; i < trackers.get(event).size(); ++i) {
                        Logger.info("Trackers:" + event + ":" + trackers.get(event).get(i).getUrl().trim());
                    }
                }
                Logger.info("Card Trackers:"+"End");
            }
            // Click and view lists are added only when non-empty, and they replace any list the
            // card already had under those keys.
            if(vastCard.getClickTracking()!=null && vastCard.getClickTracking().size()>0)
                trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getKey(),vastCard.getClickTracking());
            if(vastCard.getViewTracking()!=null && vastCard.getViewTracking().size()>0)
                trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_VIEW.getKey(),vastCard.getViewTracking());

            AdCard adCard = new AdCreative();
            String cardId = vastCard.getId();
            // getDuration must be non-null here, or the NullPointerException escapes, since the
            // try below does not cover it.
            adCard.setDuration(vastCard.getDuration().getValue());
            adCard.setClickThrough(vastCard.getClickThrough());
            if (StringUtils.isNotEmpty(vastCard.getUrl()))
                adCard.setUrl(vastCard.getUrl());

            // Only the ids startCard and endCard, in any case, set an order; any other id keeps
            // whatever order AdCreative starts with.
            if ("startCard".equalsIgnoreCase(cardId)) {
                adCard.setOrder(1);
            } else if ("endCard".equalsIgnoreCase(cardId)) {
                // An end card from the companions takes precedence.
                if (!(adUnit.getCards() == null || adUnit.getCards().size() <= 0 || adUnit.getCard(2) == null)) continue;
                adCard.setOrder(2);
            }
            String creativeType = vastCard.getCreativeType();
            adCard.setType(creativeType);
            adCard.setTrackers(trackers);
            try {
                if (StringUtils.isNotEmpty(vastCard.getCustomData())) {
                    JSONObject customDataObj = new JSONObject(vastCard.getCustomData());
                    // Fallback URL and prefetch threshold apply only to an order-2 card with a
                    // creative type; a missing threshold defaults to 100.
                    if (StringUtils.isNotEmpty(creativeType) && 2 == adCard.getOrder()) {
                        adCard.setFallbackUrl(customDataObj.optString("fallback_url", "").trim());
                        adCard.setPrefetchThreshold(customDataObj.optInt("prefetch_threshold", 100));
                    }
                    String cardType = customDataObj.optString("type", "").trim();
                    // A calendar card copies its text fields from the JSON, trimmed, and missing
                    // keys become empty strings.
                    if (StringUtils.isNotEmpty(cardType) && "calendar".equalsIgnoreCase(cardType)) {
                        CalendarEvent event = new CalendarEvent();
                        event.setTitle(customDataObj.optString("title", "").trim());
                        event.setDescription(customDataObj.optString("description", "").trim());
                        event.setFrequencyCount(customDataObj.optString("frequency_count", "").trim());
                        event.setFrequency(customDataObj.optString("frequency", "").trim());
                        event.setStartTime(customDataObj.optString("start_time", "").trim());
                        event.setEndTime(customDataObj.optString("end_time", "").trim());
                        adCard.setCalendarEvent(event);
                    }
                }
            } catch (Exception exception) {
                // Malformed JSON is only logged. The card is still added below, possibly without
                // its calendar event or fallback settings.
                Logger.error("Could not process card custom data", exception);
            }
            adUnit.getCards().add(adCard);
        }
    }

    /**
     * False for a null ad, for no card at that order, and for a card whose own order is 0.
     */
    public static boolean hasActiveCard(Ad ad, int order) {
        if (ad == null) {
            return false;
        }
        AdCard adCard = ad.getCard(order);
        return adCard != null && adCard.getOrder() != 0;
    }

}
