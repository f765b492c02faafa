/*
 * Turns ad-server responses into ad objects and applies settings sent by the server along the way.
 * extractAdMarkup only checks the JSON envelope and returns its markup. parseAdResponse builds a
 * CampaignAd from JSON. parseVastResponse and createVastAd build an AdUnit or VpaidAd from VAST
 * markup. parseNativeAd builds a NativeAd, optionally with an embedded VAST video loaded through
 * loadVastTag. Besides the returned ad, these paths write shared state: the AdSettings singleton
 * through applyGlobalConfig, the AdManager.expiredOffers collection, and fields of the caller's
 * AdConfig. Hard failures surface as AdException carrying an ErrorCode string, while optional
 * sections are logged and skipped when they fail to parse.
 */
package ad.response;

import android.content.Context;

import ad.asset.ImageAsset;
import config.AdConfig;
import ad.error.AdException;
import format.AdFormat;
import ad.model.Ad;
import ad.model.AdCard;
import ad.model.AdCreative;
import ad.model.AdFactory;
import ad.model.AdUnit;
import ad.model.CampaignAd;
import ad.model.NativeAd;
import ad.model.VpaidAd;
import network.AdNetworkInfo;
import ad.nielsen.NielsenData;
import verification.OmidVendor;
import app.constants.ErrorCode;
import constants.VideoEvent;
import app.helper.CardProcessor;
import app.helper.DurationParser;
import app.helper.StringUtils;
import app.helper.TrackingUtils;
import logging.Logger;
import manager.AdManager;
import session.SessionManager;
import app.settings.AdAction;
import app.settings.AdSettings;
import calendar.CalendarEvent;
import app.vast.Tracker;
import app.vast.VastAd;
import app.vast.VastParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so any state a call leaves behind lives in
 * AdSettings, AdManager, SessionManager or the AdConfig the caller passes in.
 */
@SuppressWarnings("all")
public final class AdResponseParser {
    /**
     * Checks the outer envelope and returns the "adm" markup found inside the JSON text held in
     * "others". A response that StringUtils reports as empty returns "" and leaves config
     * untouched. On success it overwrites config.adFormat, config.responseFormat and
     * config.incent, so the caller sees the format the server actually sent. Every failure that is
     * not already an AdException, including unparsable envelope JSON, is turned into
     * ERROR_INVALID_DATA.
     */
    public static String extractAdMarkup(String response, AdConfig config) throws Exception {
        String markup = "";
        try {
            if (StringUtils.isNotEmpty(response)) {
                JSONObject mJsonObject = new JSONObject(response);
                String status = mJsonObject.optString("status");
                String message = mJsonObject.optString("message");
                String others = mJsonObject.optString("others");

                // Any status other than "1" aborts with the server's message as the exception
                // text, and that includes a missing status, for which optString gives "".
                if (!"1".equalsIgnoreCase(status)) {
                    throw new AdException(message);
                }

                JSONObject mResponseJson;
                try {
                    // optString returns the text of a nested object as well as a plain string.
                    // Re-parsing it therefore works whether "others" arrives as an object or as
                    // escaped JSON. A parse failure logs both the message and the raw text before
                    // throwing.
                    mResponseJson = new JSONObject(others);
                } catch (Exception e) {
                    Logger.error("Invalid Ad Response." + message + " details " + others, e);
                    throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString() + message);
                }
                // A missing ad_format gives -1. When config.adFormat is NONE, that value passes
                // the banner and native checks, maps to NONE below, and fails with "Wrong
                // AdFormat.".
                int adFormat = mResponseJson.optInt("ad_format", -1);

                // A request made for a specific format accepts only a response with that same
                // numeric format value. Requests with NONE act as full-screen requests, so the
                // next two checks reject banner and native responses for them.
                if (config.adFormat != AdFormat.NONE && config.adFormat.getValue() != adFormat) {
                    throw new AdException("Wrong ScreenId.");
                }

                if (config.adFormat == AdFormat.NONE && adFormat == AdFormat.BANNER.getValue()) {
                    throw new AdException("Banner screenId called for full screen ad.");
                }

                if (config.adFormat == AdFormat.NONE && adFormat == AdFormat.NATIVE.getValue()) {
                    throw new AdException("Native screenId called for full screen ad.");
                }

                // Maps the numeric value back to the enum and stores it in config. A NONE request
                // can only leave here holding VIDEO, INTERSTITIAL or BRANDING, because banner and
                // native were rejected above.
                if (adFormat == AdFormat.VIDEO.getValue()) {
                    config.adFormat = AdFormat.VIDEO;
                } else if (adFormat == AdFormat.BANNER.getValue()) {
                    config.adFormat = AdFormat.BANNER;
                } else if (adFormat == AdFormat.INTERSTITIAL.getValue()) {
                    config.adFormat = AdFormat.INTERSTITIAL;
                } else if (adFormat == AdFormat.BRANDING.getValue()) {
                    config.adFormat = AdFormat.BRANDING;
                } else if (adFormat == AdFormat.NATIVE.getValue()) {
                    config.adFormat = AdFormat.NATIVE;
                } else {
                    config.adFormat = AdFormat.NONE;
                }

                if (config.adFormat == AdFormat.NONE) {
                    throw new AdException("Wrong AdFormat.");
                }

                // The response format is stored as a raw integer. Only its absence (-1) is
                // rejected; any other integer is accepted as is.
                config.responseFormat = mResponseJson.optInt("response_format", -1);
                if (config.responseFormat == -1) {
                    throw new AdException("Wrong ResponseFormat.");
                }

                // incent defaults to false. Within this class it is set only here, and
                // parseAdResponse later reads it to decide skip offsets and whether to record a
                // view cost.
                config.incent = mResponseJson.optBoolean("incent", false);
                markup = mResponseJson.optString("adm", "");
            }
            return markup;
        } catch (Throwable e) {
            // AdExceptions pass through unchanged so their specific message reaches the caller.
            // Anything else, such as a JSONException or a null config, is logged and replaced by
            // ERROR_INVALID_DATA.
            if (e instanceof AdException) {
                throw e;
            } else {
                Logger.error(e);
                throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
            }
        }
    }

    /**
     * Builds a CampaignAd from the first object of the response's "others" array. Global and
     * player settings are applied and expired offer ids recorded before the status is checked, so
     * those side effects happen even when the response then fails. Required fields are checked in
     * a fixed order and the first missing one throws an AdException. Optional sections such as
     * measurement data, banner refresh, extra actions and trackers each have their own catch and
     * only log on failure.
     */
    public static CampaignAd parseAdResponse(String response, Context mContext, AdNetworkInfo networkInfo, AdConfig config) throws Exception {
        try {
            JSONObject mJsonObject = new JSONObject(response);

            String status = mJsonObject.optString("status");
            String message = mJsonObject.optString("message");
            // getJSONArray throws a JSONException when "others" is missing or is not an array, and
            // the outer catch turns that into ERROR_INVALID_DATA.
            JSONArray others = mJsonObject.getJSONArray("others");

            // restoreFrame true keeps the previous border image when the response has no
            // interstitial_frame. playerConfig true also runs applyPlayerConfig.
            applyGlobalConfig(mJsonObject, true, true);

            try {
                // The whole string is trimmed and split on commas, and empty pieces are skipped.
                // For example, "a1,,b2" adds a1 and b2. Pieces are not trimmed individually, so in
                // "a1, b2" the second id keeps its leading space. A failure here is logged and
                // never blocks the ad.
                String invalidOffers = mJsonObject.optString("invalid_cached_offerids", "").trim();
                if (StringUtils.isNotEmpty(invalidOffers)) {
                    String[] invalidOfferIds = invalidOffers.split("\\,");
                    for (String offer : invalidOfferIds) {
                        if (StringUtils.isNotEmpty(offer)) {
                            AdManager.expiredOffers.add(offer);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("Could not handle expired offers", e);
            }

            // An empty array means the server has no ad, and its message becomes the exception
            // text.
            if (others == null || others.length() <= 0) {
                Logger.info(message);
                throw new AdException(message);
            }

            if (others.length() > 0) {
                // Only the first campaign object is read; any further entries are ignored.
                JSONObject tempOther = (JSONObject) others.get(0);

                CampaignAd camp = (CampaignAd) AdFactory.create(2);
                // Any status other than "1" skips all field parsing and reaches the else branch at
                // the end, which throws the server's message.
                if ("1".equalsIgnoreCase(status)) {
                    String campaign_form_type = tempOther.optString("campaign_form_type").trim();
                    String campaign_form_url = tempOther.optString("campaign_form_url", "").trim();
                    // In-house networks require campaign_form_url only when the form type is
                    // "video". Every other network requires it regardless of type. In both cases a
                    // missing URL throws ERROR_NO_CAMPAIGN.
                    if (networkInfo.isInHouseNetwork()) {
                        if ("video".equalsIgnoreCase(campaign_form_type)) {
                            if (StringUtils.isNotEmpty(campaign_form_url)) {
                                camp.setCampaignFormUrl(campaign_form_url);
                            } else {
                                throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
                            }
                        }
                    } else {
                        if (StringUtils.isNotEmpty(campaign_form_url)) {
                            camp.setCampaignFormUrl(campaign_form_url);
                        } else {
                            throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
                        }
                    }

                    // Only in-house networks require and record an offer id, title and video
                    // duration. For other networks the offer id is not set here, and that unset
                    // value is what parseExtraActions later copies into each action.
                    if (networkInfo.isInHouseNetwork()) {
                        String offer_id = tempOther.optString("offer_id").trim();
                        Logger.info("Current offer id: " + offer_id);
                        if (StringUtils.isNotEmpty(offer_id)) {
                            camp.setOfferId(offer_id);
                            camp.setOfferTitle(tempOther.optString("offer_title", "").trim());

                            // video_time is converted by VastAd.toDuration, and the campaign
                            // stores only the resulting map of named parts.
                            HashMap<String, Integer> adDuration = VastAd.toDuration(tempOther.optString("video_time", "").trim()).getParts();
                            camp.setVideoDuration(adDuration);
                        } else {
                            throw new AdException(ErrorCode.ERROR_INVALID_OFFER.toString());
                        }
                    }

                    camp.setOverlayUrl(tempOther.optString("overlay_url", ""));
                    // A missing overlay_dimension_ratio gives 0. A non-empty overlay URL is later
                    // one of the reasons a native request rejects the campaign.
                    camp.setOverlayRatio((float) tempOther.optDouble("overlay_dimension_ratio", 0d));
                    camp.set360Video(tempOther.optBoolean("Is360Video", false));

                    camp.setVideoPlacementType(tempOther.optString("VideoPlacementType", ""));

                    // The cards text is parsed as a JSON array without a local catch, so a
                    // malformed array fails the whole ad as ERROR_INVALID_DATA. A card whose URL
                    // comes back empty is dropped, and that includes a card parseCard could not
                    // read.
                    String cards = tempOther.optString("cards", "").trim();
                    if (StringUtils.isNotEmpty(cards)) {
                        JSONArray aCards = new JSONArray(cards);
                        for (int i = 0; i < aCards.length(); i++) {
                            JSONObject jCard = aCards.optJSONObject(i);
                            AdCard card = parseCard(jCard);
                            if (StringUtils.isNotEmpty(card.getUrl())) {
                                camp.getCards().add(card);
                            }
                        }
                    }
                    // creative_format falls back to "NON_MRAID" when absent. gratification_time
                    // falls back to 0.
                    camp.setCreativeFormat(tempOther.optString("creative_format", "NON_MRAID").trim());
                    camp.setGratificationInfo(tempOther.optString("gratification_info", "").trim());
                    camp.setGratificationTime(tempOther.optInt("gratification_time"));

                    // An interstitial campaign needs either creative markup or, failing that, type
                    // "ar" together with a form URL; otherwise it is rejected. In both accepted
                    // branches a non-incentivized request gets a skip offset of 0.
                    if ("interstitial".equalsIgnoreCase(campaign_form_type)) {
                        String interstitial_creative = tempOther.optString("interstitial_creative").trim();
                        if (StringUtils.isNotEmpty(interstitial_creative)) {
                            if (interstitial_creative.contains("[TELLALIN_SESSION_ID]")) {
                                UUID sessionId = SessionManager.getSessionId();
                                // Every literal bracketed session placeholder is replaced with the
                                // current session UUID, or with an empty string when
                                // SessionManager has none. The brackets are escaped because
                                // replaceAll treats its pattern as a regular expression.
                                interstitial_creative = interstitial_creative.replaceAll("\\[TELLALIN_SESSION_ID\\]", sessionId != null ? sessionId.toString() : "");
                            }
                            camp.setInterstitialCreative(interstitial_creative);
                            if (!config.incent) {
                                camp.setSkipOffset(0f);
                            }
                        } else {
                            if ("ar".equals(tempOther.optString("type")) && StringUtils.isNotEmpty(campaign_form_url)) {
                                camp.setCampaignFormUrl(campaign_form_url);
                                // The "ar" path overrides the creative format that was just read
                                // from creative_format.
                                camp.setCreativeFormat("ar");
                                if (!config.incent) {
                                    camp.setSkipOffset(0f);
                                }
                            } else {
                                Logger.verbose("Invalid interstitial : " + interstitial_creative);
                                throw new AdException("Invalid Interstitial !");
                            }
                        }
                    }

                    String webview_base_url = tempOther.optString("webview_base_url").trim();
                    // webview_base_url and viewability_action change the campaign only when
                    // non-empty, so blank values keep whatever the campaign already holds.
                    if (StringUtils.isNotEmpty(webview_base_url)) {
                        camp.setWebViewBaseUrl(webview_base_url);
                    }

                    String viewability_action = tempOther.optString("viewability_action").trim();
                    if (StringUtils.isNotEmpty(viewability_action)) {
                        camp.setViewabilityAction(viewability_action);
                    }

                    String nielsenKey = tempOther.optString("nielsen_key").trim();
                    String nielsenUrl = tempOther.optString("nielsen_url").trim();
                    String nielsenCi = tempOther.optString("nielsen_ci").trim();
                    String nielsenCa = tempOther.optString("nielsen_ca").trim();
                    String nielsenCreativeId = tempOther.optString("nielsen_creative_id").trim();
                    String nielsenPlacementId = tempOther.optString("nielsen_placement_id").trim();
                    try {
                        // Measurement data is attached only when key, url, ci and ca are all
                        // non-empty. The creative and placement ids are optional and may be empty
                        // strings.
                        if (StringUtils.isNotEmpty(nielsenKey) && StringUtils.isNotEmpty(nielsenUrl)
                                && StringUtils.isNotEmpty(nielsenCi) && StringUtils.isNotEmpty(nielsenCa)) {
                            NielsenData nielsenData = new NielsenData();
                            nielsenData.setCa(nielsenCa);
                            nielsenData.setCi(nielsenCi);
                            nielsenData.setKey(nielsenKey);
                            nielsenData.setUrl(nielsenUrl);
                            nielsenData.setCreativeId(nielsenCreativeId);
                            nielsenData.setPlacementId(nielsenPlacementId);
                            camp.setNielsenData(nielsenData);
                        }
                    } catch (Exception nex) {
                        Logger.error("Could not parse Nielsen data", nex);
                    }

                    // OMID is enabled only for the exact string "1". A JSON boolean true comes
                    // through optString as "true" and so counts as disabled.
                    camp.setOmidEnabled(tempOther.optString("isOMIDEnabled").equals("1"));
                    JSONArray vendors = tempOther.optJSONArray("omid_vendors");
                    if (vendors != null) {
                        ArrayList<OmidVendor> vendorArrayList = new ArrayList<OmidVendor>();
                        for (int i = 0; i < vendors.length(); i++) {
                            // Each vendor entry is cast to an object without a local catch, so an
                            // entry of another kind fails the whole parse.
                            JSONObject vendor = (JSONObject) vendors.get(i);
                            OmidVendor omidVendor = new OmidVendor(vendor);
                            vendorArrayList.add(omidVendor);
                        }
                        camp.setOmidVendors(vendorArrayList);
                    }


                    // Applies only to banner requests. The value is in seconds and is scaled to
                    // milliseconds, so "30" becomes 30000. A non-numeric value is logged and the
                    // refresh rate is left unchanged.
                    if (config.adFormat == AdFormat.BANNER) {
                        try {
                            String banner_refresh_rate = tempOther.optString("banner_refresh_rate").trim();
                            if (StringUtils.isNotEmpty(banner_refresh_rate)) {
                                int refreshRate = Integer.parseInt(banner_refresh_rate) * 1000;
                                camp.setBannerRefreshRate(refreshRate);
                            }
                        } catch (Exception x) {
                            Logger.error(x);
                        }
                    }

                    try {
                        String extra_actions = tempOther.optString("extra_actions").trim();
                        // A missing extra_actions gives an empty list rather than null. A parse
                        // failure is logged and leaves whatever list the campaign already had.
                        // Every action receives this campaign's offer id.
                        if (!StringUtils.isNotEmpty(extra_actions)) {
                            camp.setExtraActions(new ArrayList<AdAction>());
                        } else {
                            camp.setExtraActions(parseExtraActions(camp.getOfferId(), extra_actions));
                        }
                    } catch (Exception ea) {
                        Logger.error("Failed To Parse Actions !", ea);
                    }

                    camp.setSkipText(tempOther.optString("skip", "").trim());
                    // A view cost is recorded only for incentivized requests and defaults to "0".
                    if (config.incent) {
                        camp.setViewCost(tempOther.optString("vc", "0").trim());
                    }

                    camp.setVideoClickThrough(tempOther.optString("video_click_thru", "").trim());

                    try {
                        // If tracker parsing fails, the error is logged and the campaign keeps its
                        // existing trackers.
                        camp.setTrackers(parseTrackers(tempOther));
                    } catch (Exception t) {
                        Logger.error("Failed To Parse Trackers !", t);
                    }

                    camp.setHapticFeedback(tempOther.optString("HapticFeedback", "").trim());
                    camp.setGestureInfo(tempOther.optString("GestureInfo", "").trim());

                    // This filter runs after the overlay, 360 flag, extra actions and gesture info
                    // are set, because hasUnsupportedFeatures reads each of them. Running it
                    // earlier would let such campaigns through for native requests.
                    if (AdFormat.NATIVE == config.adFormat && hasUnsupportedFeatures(camp)) {
                        throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
                    }

                    camp.setCoppaEnabled(tempOther.optBoolean("coppa_enabled", false));

                    JSONObject additionalSettings = tempOther.optJSONObject("additional_web_settings");
                    // When the object is present, autoplay and permission prompts default to true,
                    // while zoom, external opening and scrolling default to false. Without the
                    // object the campaign keeps its own values for all five.
                    if (additionalSettings != null) {
                        camp.canZoom = additionalSettings.optBoolean("can_zoom", false);
                        camp.canOpenExternal = additionalSettings.optBoolean("can_open_external", false);
                        camp.canAutoPlay = additionalSettings.optBoolean("can_autoPlay", true);
                        camp.canScroll = additionalSettings.optBoolean("can_scroll", false);
                        camp.shouldAskPermission = additionalSettings.optBoolean("should_ask_permission", true);
                    }

                } else {
                    Logger.info(message);
                    throw new AdException(message);
                }
                return camp;
            }
            return null;
        } catch (JSONException jsonException) {
            Logger.error("JSON Error", jsonException);
            throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
        } catch (Throwable t) {
            Logger.error(t);
            if (t instanceof AdException) {
                throw t;
            } else {
                throw new AdException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        }
    }

    /**
     * Builds one end card as an AdCreative. Fields are filled only when the card has a URL;
     * otherwise the blank card is returned, and callers take that as the signal to drop it. Any
     * exception, including one from a null jCard, is logged and the partly filled card is still
     * returned, so the result is never null.
     */
    public static AdCard parseCard(JSONObject jCard) {
        AdCard card = new AdCreative();
        try {
            String id = jCard.optString("id", "").trim();
            // Unlike the other fields, duration is passed to DurationParser.parse without
            // trimming.
            String duration = jCard.optString("duration", "");
            String url = jCard.optString("url", "").trim();
            String creativeType = jCard.optString("creativeType", "").trim();
            String type = jCard.optString("type", "").trim();

            if (StringUtils.isNotEmpty(url)) {
                card.setUrl(url);
                card.setId(id);
                card.setCreativeType(creativeType);
                card.setDuration(DurationParser.parse(duration));

                // The fallback URL and the prefetch threshold (default 100) are read only when a
                // creative type is given and the card reports the HTML card type.
                if (StringUtils.isNotEmpty(creativeType)) {
                    if (AdCard.CARD_TYPE_HTML == card.getCardType()) {
                        card.setFallbackUrl(jCard.optString("fallback_url", "").trim());
                        card.setPrefetchThreshold(jCard.optInt("prefetch_threshold", 100));
                    }
                }

                // Add Calendar event!
                if (StringUtils.isNotEmpty(type) && "calendar".equalsIgnoreCase(type)) {
                    // All calendar fields are kept as trimmed strings; times, frequency and count
                    // are not validated or converted here.
                    CalendarEvent calendarEvent = new CalendarEvent();

                    calendarEvent.setTitle(jCard.optString("title", "").trim());
                    calendarEvent.setDescription(jCard.optString("description", "").trim());
                    calendarEvent.setFrequencyCount(jCard.optString("frequency_count", "").trim());
                    calendarEvent.setFrequency(jCard.optString("frequency", "").trim());
                    calendarEvent.setStartTime(jCard.optString("start_time", "").trim());
                    calendarEvent.setEndTime(jCard.optString("end_time", "").trim());

                    card.setCalendarEvent(calendarEvent);
                }

                // Trackers are written straight into the map returned by getTrackers, so the card
                // receives them without a new map being set.
                Map<String, List<Tracker>> trackers = card.getTrackers();

                // "clicks" holds the click-through URL and a "clickTracking" array. Its URLs are
                // stored under the end-card click event, and put replaces any list already there.
                String clicks = jCard.optString("clicks").trim();
                if (StringUtils.isNotEmpty(clicks)) {
                    JSONObject jClicks = new JSONObject(clicks);
                    card.setClickThrough(jClicks.optString("clickThrough").trim());

                    String clickTracking = jClicks.optString("clickTracking").trim();
                    if (StringUtils.isNotEmpty(clickTracking)) {
                        JSONArray aClickTracking = new JSONArray(clickTracking);
                        List<Tracker> clickTrackers = new ArrayList<>();
                        for (int i = 0; i < aClickTracking.length(); i++) {
                            clickTrackers.add(new Tracker(aClickTracking.optString(i)));
                        }
                        trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(), clickTrackers);
                    }
                }

                // creativeView URLs are stored under the end-card view event. Unlike
                // trackingEvents URLs, they are not trimmed.
                String creativeView = jCard.optString("creativeView").trim();
                if (StringUtils.isNotEmpty(creativeView)) {
                    JSONArray aCreativeView = new JSONArray(creativeView);
                    List<Tracker> creativeViewTrackers = new ArrayList<>();
                    for (int i = 0; i < aCreativeView.length(); i++) {
                        creativeViewTrackers.add(new Tracker(aCreativeView.optString(i)));
                    }
                    trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_VIEW.getValue(), creativeViewTrackers);
                }

                // Copies event-name keys exactly as given. A key equal to the end-card click or
                // view event name replaces the list stored above. Keys whose value is not an array
                // are skipped.
                String trackingEvents = jCard.optString("trackingEvents").trim();
                if (StringUtils.isNotEmpty(trackingEvents)) {
                    JSONObject jTrackingEvents = new JSONObject(trackingEvents);
                    Iterator<String> iKey = jTrackingEvents.keys();
                    while (iKey.hasNext()) {
                        String key = iKey.next();
                        JSONArray trackerUrls = jTrackingEvents.optJSONArray(key);
                        if (trackerUrls != null) {
                            List<Tracker> eventTrackers = new ArrayList<>();
                            for (int i = 0; i < trackerUrls.length(); i++) {
                                eventTrackers.add(new Tracker(trackerUrls.optString(i).trim()));
                            }
                            trackers.put(key, eventTrackers);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("parsing card failed", e);
        }
        return card;
    }

    /**
     * Parses VAST markup with VastParser, where an error code of 0 means success. Expired offer
     * ids carried in the markup are recorded the same way as in parseAdResponse, and then
     * createVastAd builds the ad. Any other code throws ERROR_NO_CAMPAIGN with the code appended;
     * for example, code 303 ends the message with " Vast Error 303".
     */
    public static Ad parseVastResponse(String response, Context mContext, AdNetworkInfo networkInfo, AdConfig config) throws Exception {
        VastAd mVastAd = new VastParser();
        mVastAd.load(response, mContext);
        if (mVastAd.getErrorCode() == 0) {
            try {
                if (StringUtils.isNotEmpty(mVastAd.invalidCachedOfferIds)) {
                    String[] invalidOfferIds = mVastAd.invalidCachedOfferIds.split("\\,");
                    for (String offer : invalidOfferIds) {
                        if (StringUtils.isNotEmpty(offer)) {
                            AdManager.expiredOffers.add(offer);
                        }
                    }
                }
            } catch (Exception x) {
                Logger.error("Could not handle expired offers", x);
            }
            return createVastAd(mVastAd, mContext, config);
        } else {
            throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString() + " Vast Error " + mVastAd.getErrorCode());
        }
    }

    /**
     * Chooses the ad type from parsed VAST data by checking, in order: the imaTracking flag,
     * VPAID, a playable first media file, and an offer id. The first two branches return without
     * checking media files or offer id, and native requests reject both of them. The final branch
     * decorates an AdUnit and then applies the native and 360 filters.
     */
    public static Ad createVastAd(VastAd vastAd, Context mContext, AdConfig config) throws Exception {
        Logger.info("Current offer id: " + vastAd.adId);
        try {
            // Print Trackers
            if (vastAd.trackers != null && vastAd.trackers.size() > 0) {
                Logger.debug("Trackers:Begin");
                for (String key : vastAd.trackers.keySet()) {
                    for (int i = 0; i < vastAd.trackers.get(key).size(); i++) {
                        Logger.debug("Trackers:" + key + ":" + vastAd.trackers.get(key).get(i).getUrl().trim());
                    }
                }
                Logger.debug("Trackers:End");
            }
        } catch (Throwable x) {
            Logger.error(x);
        }

        if (vastAd.imaTracking) {
            if (AdFormat.NATIVE == config.adFormat) {
                Logger.warn("IMA Not supported for native ads");
                throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
            }
            AdUnit camp = (AdUnit) AdFactory.create(0);

            camp.setVastAd(vastAd);
            return camp;
        } else if (vastAd.isVpaid) {
            if (AdFormat.NATIVE == config.adFormat) {
                Logger.warn("VPAID Not supported for Native ads");
                throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
            }
            VpaidAd camp = (VpaidAd) AdFactory.create(1);

            camp.setVastAd(vastAd);
            // VPAID ads are always marked inline and autoplay.
            camp.setInline(true);
            camp.setAutoPlay(true);
            return camp;
        } else if (vastAd.getMediaFiles() == null || vastAd.getMediaFiles().size() == 0 || vastAd.getMediaFiles().get(0) == null ||
                !StringUtils.isNotEmpty(vastAd.getMediaFiles().get(0).getUrl())) {
            Logger.warn("No Campaign Available !");
            throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
        } else if (!StringUtils.isNotEmpty(vastAd.adId)) {
            Logger.warn("Invalid offer id !");
            throw new AdException(ErrorCode.ERROR_INVALID_OFFER.toString());
        } else {
            try {
                AdUnit vastCampaign = (AdUnit) AdFactory.create(0);
                vastCampaign.setVastAd(vastAd);

                // Measurement data, icons, default trackers, video cards and card trackers are all
                // added before the native and 360 checks, so those checks see the finished ad.
                applyNielsenData(vastCampaign);

                vastCampaign.setIcons(vastAd.icons);

                // Default trackers are added only when the ad has no extra actions. Companions
                // become video cards only when present, while card trackers are added every time.
                if (vastCampaign.getExtraActions().size() == 0) {
                    TrackingUtils.addDefaultTrackers(vastCampaign);
                }

                if (vastAd.companions.size() > 0) {
                    CardProcessor.addVideoCards(vastCampaign);
                }

                CardProcessor.addCardTrackers(vastCampaign);

                if (AdFormat.NATIVE == config.adFormat && hasUnsupportedFeatures(vastCampaign)) {
                    throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
                }

                // A 360 video needs the optional 360 library to be loadable at runtime; otherwise
                // it fails with ERROR_INVALID_CAMPAIGN_360.
                if (vastCampaign.is360Video() && !is360Available()) {
                    throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_360.toString());
                }

                return vastCampaign;
            } catch (Exception e) {
                // AdExceptions from the checks above keep their own code. Any other failure is
                // logged and becomes ERROR_CREATE_VAST.
                if (e instanceof AdException) {
                    throw e;
                } else {
                    Logger.error("Vast Ad Creation failed", e);
                    throw new AdException(ErrorCode.ERROR_CREATE_VAST.toString());
                }
            }
        }
    }

    /**
     * Reads a native response whose "content" holds JSON with a "native" object containing assets,
     * link and trackers. Only base global settings are applied, without player settings. It
     * returns null rather than throwing when there is no content or a required main image is
     * missing. It throws ERROR_INVALID_DATA when the native object or its assets are missing.
     */
    public static Ad parseNativeAd(String response, Context mContext, AdNetworkInfo networkInfo, AdConfig config) throws Exception {
        try {
            JSONObject mResponse = new JSONObject(response);
            applyGlobalConfig(mResponse, true, false);

            String content = mResponse.optString("content");
            if (!StringUtils.isNotEmpty(content)) {
                Logger.warn(ErrorCode.ERROR_NO_CAMPAIGN.toString());
                return null;
            }
            // The content text is parsed as JSON, and malformed text ends up as ERROR_INVALID_DATA
            // through the outer catch.
            JSONObject nat = new JSONObject(content).optJSONObject("native");

            if (nat == null) {
                throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
            }

            JSONArray jAssets = nat.optJSONArray("assets");

            if (jAssets == null || jAssets.length() == 0) {
                throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
            }

            NativeAd nativeAd = (NativeAd) AdFactory.create(3);

            // Unlike parseAdResponse, "others" is optional here. Only the first entry's offer id
            // and title are read.
            JSONArray others = mResponse.optJSONArray("others");
            if (others != null && others.length() > 0) {
                JSONObject tempOther = others.optJSONObject(0);
                if (tempOther != null) {
                    String offer_id = tempOther.optString("offer_id").trim();
                    Logger.info("Current offer id: " + offer_id);
                    if (StringUtils.isNotEmpty(offer_id)) {
                        nativeAd.setOfferId(offer_id);
                    }
                    nativeAd.setOfferTitle(tempOther.optString("offer_title", "").trim());
                }
            }

            JSONObject video = null;
            // An asset may carry several parts at once. When several assets of the same kind
            // appear, the last one wins.
            for (int i = 0; i < jAssets.length(); i++) {
                JSONObject asset = jAssets.optJSONObject(i);
                if (asset != null) {
                    if (asset.has("video") && asset.optJSONObject("video") != null) {
                        video = asset.optJSONObject("video");
                    }
                    if (asset.has("img") && asset.optJSONObject("img") != null) {
                        JSONObject img = asset.optJSONObject("img");
                        if (img != null) {
                            String url = img.optString("url");
                            int type = img.optInt("type");
                            ImageAsset image = new ImageAsset(url);
                            image.width = img.optString("w");
                            image.height = img.optString("h");

                            // Image type 1 becomes the icon. Any other type, including a missing
                            // one (optInt gives 0), becomes the main image.
                            if (type == 1) {
                                nativeAd.iconImage = image;
                            } else {
                                nativeAd.mainImage = image;
                            }
                        }
                    }
                    if (asset.has("title") && asset.optJSONObject("title") != null) {
                        JSONObject title = asset.optJSONObject("title");
                        if (title != null) {
                            nativeAd.title = title.optString("text");
                        }
                    }
                    if (asset.has("data") && asset.optJSONObject("data") != null) {
                        JSONObject data = asset.optJSONObject("data");
                        if (data != null) {
                            String value = data.optString("value");
                            int type = data.optInt("type");
                            // Data assets with type 0, which includes a missing type, are ignored.
                            // Every other type is passed to setNativeAssetField.
                            if (type != 0) {
                                setNativeAssetField(nativeAd, type, value);
                            }
                        }
                    }
                }
            }

            Logger.verbose("Address : " + nativeAd.address + " phone number : " + nativeAd.phone + " Price : " + nativeAd.price + " Sale Price " + nativeAd.salePrice +
                    " Downloads : " + nativeAd.downloads + " Likes : " + nativeAd.likes + " Rating : " + nativeAd.rating + " CTA : " + nativeAd.cta + " Sponsored : " + nativeAd.sponsored);

            // This check comes after the asset loop and before any VAST loading, so a rejected ad
            // triggers no video work.
            if (config.nativeSpec.mainImageRequired == 1) {
                if (nativeAd.mainImage == null || !StringUtils.isNotEmpty(nativeAd.mainImage.url)) {
                    Logger.warn("Main Image required : not available in response");
                    return null;
                }
            }

            // A vastTagMode of -1 disables video loading. When VAST loads, nativeAd.trackers is
            // replaced by the VAST trackers. That is why this step comes before the click,
            // impression and event trackers below are appended; afterwards, the replacement would
            // discard them.
            if (video != null && config.nativeSpec.vastTagMode != -1) {
                String vast = video.optString("vasttag");
                loadVastTag(vast, mContext, nativeAd);
                if (nativeAd.getVastAd() != null) {
                    nativeAd.trackers = nativeAd.getVastAd().trackers;
                }
            }

            JSONObject link = nat.optJSONObject("link");
            if (link != null) {
                nativeAd.clickUrl = link.optString("url");
                nativeAd.fallbackUrl = link.optString("fallback");

                JSONArray clicktrackers = link.optJSONArray("clicktrackers");

                // Gets or creates the click list, so click trackers are appended to any list the
                // VAST data already supplied rather than replacing it.
                List<Tracker> viewClickTrackers = nativeAd.trackers.get(VideoEvent.VIDEO_EVENT_VIEW_CLICK.getValue());
                if (viewClickTrackers == null) {
                    viewClickTrackers = new ArrayList<Tracker>();
                    nativeAd.trackers.put(VideoEvent.VIDEO_EVENT_VIEW_CLICK.getValue(), viewClickTrackers);
                }

                if (clicktrackers != null && clicktrackers.length() > 0) {
                    for (int i = 0; i < clicktrackers.length(); i++) {
                        viewClickTrackers.add(new Tracker(clicktrackers.optString(i)));
                    }
                }
            }

            JSONObject imptrackersObj = nat.optJSONObject("imptrackers");
            if (imptrackersObj != null) {
                // Impression URLs are read from an "imptrackers" array nested inside an
                // "imptrackers" object.
                JSONArray imptrackers = imptrackersObj.optJSONArray("imptrackers");

                List<Tracker> viewTrackers = nativeAd.trackers.get(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue());
                if (viewTrackers == null) {
                    viewTrackers = new ArrayList<Tracker>();
                    nativeAd.trackers.put(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue(), viewTrackers);
                }

                if (imptrackers != null && imptrackers.length() > 0) {
                    for (int i = 0; i < imptrackers.length(); i++) {
                        viewTrackers.add(new Tracker(imptrackers.optString(i)));
                    }
                }
            }

            JSONArray eventtrackers = nat.optJSONArray("eventtrackers");

            // The impression list is looked up again, so event-tracker impressions append to the
            // same list that imptrackers filled.
            List<Tracker> viewTrackers = nativeAd.trackers.get(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue());
            if (viewTrackers == null) {
                viewTrackers = new ArrayList<Tracker>();
                nativeAd.trackers.put(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue(), viewTrackers);
            }

            List<Tracker> viewableTrackers = nativeAd.trackers.get(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION.getValue());
            if (viewableTrackers == null) {
                viewableTrackers = new ArrayList<Tracker>();
                nativeAd.trackers.put(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION.getValue(), viewableTrackers);
            }

            // Only method 1 entries with a URL become trackers. Event 1 goes to the impression
            // list, and events 2, 3 and 4 go to the vendor viewable-impression list. Event 555
            // enables OMID and, when an "ext" object is present, adds a vendor built from the URL
            // and that object. Without "ext", OMID is still enabled but no vendor is added.
            if (eventtrackers != null && eventtrackers.length() > 0) {
                List<OmidVendor> vendorList = nativeAd.getOmidVendors();
                for (int i = 0; i < eventtrackers.length(); i++) {
                    JSONObject eventTracker = eventtrackers.optJSONObject(i);
                    if (eventTracker != null) {
                        int event = eventTracker.optInt("event");
                        int method = eventTracker.optInt("method");
                        String url = eventTracker.optString("url");

                        if (event == 1 && method == 1 && StringUtils.isNotEmpty(url)) {
                            viewTrackers.add(new Tracker(url));
                        }

                        if ((event == 2 || event == 3 || event == 4) && method == 1 && StringUtils.isNotEmpty(url)) {
                            viewableTrackers.add(new Tracker(url));
                        }

                        if (event == 555) {
                            nativeAd.setOmidEnabled(true);
                            JSONObject ext_omid = eventTracker.optJSONObject("ext");
                            if (ext_omid != null) {
                                OmidVendor omidVendor = new OmidVendor(url, ext_omid);
                                vendorList.add(omidVendor);
                                nativeAd.setOmidVendors(vendorList);
                            }
                        }
                    }
                }
            }

            return nativeAd;
        } catch (JSONException e) {
            // Handles errors like parseAdResponse does: JSON errors become ERROR_INVALID_DATA,
            // AdExceptions pass through, and anything else becomes ERROR_UNKNOWN.
            Logger.error("JSON Error", e);
            throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
        } catch (Throwable t) {
            Logger.error(t);
            if (t instanceof AdException) {
                throw t;
            } else {
                throw new AdException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        }
    }

    /**
     * Maps a numeric data-asset type to one NativeAd field: 1 sponsored, 2 description, 3 rating,
     * 4 likes, 5 downloads, 6 price, 7 sale price, 8 phone, 9 address, 10 subtitle, 11 display
     * URL, 12 call to action. Any other type changes nothing.
     */
    public static void setNativeAssetField(NativeAd nativeAd, int type, String value) {
        switch (type) {
            case 1: {
                nativeAd.sponsored = value;
                break;
            }
            case 2: {
                nativeAd.description = value;
                break;
            }
            case 3: {
                try {
                    // The rating is parsed as a float, so "4.5" gives 4.5f. A non-numeric value is
                    // logged and the rating keeps its previous value.
                    nativeAd.rating = Float.parseFloat(value);
                } catch (Throwable s) {
                    Logger.error(s);
                }
                break;
            }
            case 4: {
                nativeAd.likes = value;
                break;
            }
            case 5: {
                nativeAd.downloads = value;
                break;
            }
            case 6: {
                nativeAd.price = value;
                break;
            }
            case 7: {
                nativeAd.salePrice = value;
                break;
            }
            case 8: {
                nativeAd.phone = value;
                break;
            }
            case 9: {
                nativeAd.address = value;
                break;
            }
            case 10: {
                nativeAd.subtitle = value;
                break;
            }
            case 11: {
                nativeAd.displayUrl = value;
                break;
            }
            case 12: {
                nativeAd.cta = value;
                break;
            }
        }
    }

    /**
     * Copies measurement fields from the attached VAST data when key, url, ca and ci are all
     * non-empty; otherwise the ad is left untouched. It expects getVastAd to be non-null, which
     * createVastAd ensures by calling setVastAd first.
     */
    public static void applyNielsenData(AdUnit vastCampaign) {
        VastAd vastAd = vastCampaign.getVastAd();
        if (StringUtils.isNotEmpty(vastAd.nielsenKey)
                && StringUtils.isNotEmpty(vastAd.nielsenUrl)
                && StringUtils.isNotEmpty(vastAd.nielsenCa)
                && StringUtils.isNotEmpty(vastAd.nielsenCi)) {

            NielsenData nielsenData = new NielsenData();
            nielsenData.setCa(vastAd.nielsenCa);
            nielsenData.setCi(vastAd.nielsenCi);
            nielsenData.setKey(vastAd.nielsenKey);
            nielsenData.setUrl(vastAd.nielsenUrl);
            nielsenData.setCreativeId(vastAd.nielsenCreativeId);
            nielsenData.setPlacementId(vastAd.nielsenPlacementId);

            vastCampaign.setNielsenData(nielsenData);
        }
    }

    /**
     * Unlike parseVastResponse, problems here are only logged, so the native ad is still returned,
     * just without video. The VAST data is attached only when a playable first media file and an
     * offer id exist and the ad is not a 360 video. Expired offer ids are not recorded on this
     * path.
     */
    public static void loadVastTag(String vastTag, Context mContext, NativeAd nativeAd) throws Exception {
        VastAd mVastAd = new VastParser();
        mVastAd.load(vastTag, mContext);

        if (mVastAd.getErrorCode() == 0) {
            if (mVastAd.getMediaFiles() == null || mVastAd.getMediaFiles().size() == 0 || mVastAd.getMediaFiles().get(0) == null ||
                    !StringUtils.isNotEmpty(mVastAd.getMediaFiles().get(0).getUrl())) {
                Logger.warn("No Campaign Available !");
            } else if (!StringUtils.isNotEmpty(mVastAd.adId)) {
                Logger.warn("Invalid offer id !");
            } else {
                try {
                    if (nativeAd.is360Video()) {
                        Logger.warn("360 offer id !");
                    } else {
                        nativeAd.setVastAd(mVastAd);
                    }
                } catch (Throwable e) {
                    Logger.error("Vast Ad Creation failed", e);
                }
            }
        } else {
            Logger.warn(" Vast Error " + mVastAd.getErrorCode());
        }
    }

    /**
     * Turns a JSON array text into AdActions. Each element supplies an action name, an icon and
     * click trackers from "click_tracker", which is itself JSON array text. Each action gets the
     * given offer id. Malformed text throws a JSONException to the caller, and "[]" gives an empty
     * list.
     */
    public static List<AdAction> parseExtraActions(String offerId, String extra_actions) throws Exception {
        List<AdAction> extraActions = new ArrayList<AdAction>();
        JSONArray arrayTracker = new JSONArray(extra_actions);
        Logger.debug("Extra Trackers:Begin");
        for (int i = 0; i < arrayTracker.length(); i++) {
            JSONObject jTracker = arrayTracker.optJSONObject(i);
            AdAction action = new AdAction();
            action.setAction(jTracker.optString("action"));
            action.setIcon(jTracker.optString("icon"));
            String click_tracker = jTracker.optString("click_tracker");
            if (StringUtils.isNotEmpty(click_tracker)) {
                JSONArray clickTrackersArray = new JSONArray(click_tracker);
                for (int j = 0; j < clickTrackersArray.length(); j++) {
                    action.getClickTrackers().add(new Tracker(clickTrackersArray.optString(j)));
                    Logger.debug("Extra Trackers::" + clickTrackersArray.optString(j).trim());
                }
            }
            action.setOfferId(offerId);
            extraActions.add(action);
        }
        Logger.debug("Extra Trackers:End");
        return extraActions;
    }

    /**
     * Reads "trackers" as a JSON object that maps event names to URL arrays. A missing or blank
     * value gives an empty map, never null. Non-array values are skipped and URLs are trimmed, so
     * {"start":["u1"," u2 "]} becomes start mapped to u1 and u2.
     */
    public static Map<String, List<Tracker>> parseTrackers(JSONObject tempOther) throws Exception {
        Map<String, List<Tracker>> map = new HashMap<String, List<Tracker>>();
        String trackers = tempOther.optString("trackers").trim();

        if (!StringUtils.isNotEmpty(trackers)) {
            return map;
        }

        JSONObject jTrackers = new JSONObject(trackers);
        Logger.debug("Trackers:Begin");
        Iterator<String> iKey = jTrackers.keys();
        while (iKey.hasNext()) {
            String key = iKey.next();
            JSONArray trackerUrls = jTrackers.optJSONArray(key);
            if (trackerUrls != null) {
                List<Tracker> eventTrackers = new ArrayList<Tracker>();
                for (int i = 0; i < trackerUrls.length(); i++) {
                    eventTrackers.add(new Tracker(trackerUrls.optString(i).trim()));
                    Logger.debug("Trackers:" + key + ":" + trackerUrls.optString(i).trim());
                }
                map.put(key, eventTrackers);
            }
        }
        Logger.debug("Trackers:End");
        return map;
    }

    /**
     * Writes response-wide settings into the AdSettings singleton, overwriting values left by
     * earlier responses. Branding and the OM service path are always overwritten, with "" when
     * absent. The timeout changes only when non-zero, so a missing or 0 value keeps the previous
     * one. parseAdResponse passes playerConfig true and parseNativeAd passes false.
     */
    public static void applyGlobalConfig(JSONObject mJsonObject, boolean restoreFrame, boolean playerConfig) {
        String branding = mJsonObject.optString("branding", "").trim();
        AdSettings.getInstance().setBranding(branding);

        int timeout = mJsonObject.optInt("http_requests_timeout");
        if (timeout != 0) {
            AdSettings.getInstance().setHttpRequestsTimeout(timeout);
        }

        String omService = mJsonObject.optString("om_js_service_path", "").trim();
        AdSettings.getInstance().setOmJsServicePath(omService);

        if (playerConfig) {
            applyPlayerConfig(mJsonObject, restoreFrame);
        }
    }

    /**
     * Each key overwrites its AdSettings value, falling back to a default when absent:
     * video_cache_ttl 3, max_cached_videos "3", pause duration 120, viewability text "Video
     * Paused", back_disable_flag 0. Most other integers fall back to 0 and strings to "". Settings
     * from a previous response are therefore reset unless noted otherwise.
     */
    public static void applyPlayerConfig(JSONObject mJsonObject, boolean restoreFrame) {
        int videoCacheTtl = mJsonObject.optInt("video_cache_ttl", 3);
        AdSettings.getInstance().setVideoCacheTtl(videoCacheTtl);

        // The maximum cached video count is kept as a string. A key that is present but blank
        // keeps the previous setting.
        String maxCachedVideos = mJsonObject.optString("max_cached_videos", "3").trim();
        if (StringUtils.isNotEmpty(maxCachedVideos)) {
            AdSettings.getInstance().setMaxCachedVideos(maxCachedVideos);
        }

        int skipConfirmShowDialog = mJsonObject.optInt("skip_confirm_show_dialog");
        AdSettings.getInstance().setSkipConfirmShowDialog(skipConfirmShowDialog);

        String skipConfirmMessage = mJsonObject.optString("skip_confirm_message", "").trim();
        AdSettings.getInstance().setSkipConfirmMessage(skipConfirmMessage);

        String skipConfirmYesLabel = mJsonObject.optString("skip_confirm_yes_label", "").trim();
        AdSettings.getInstance().setSkipConfirmYesLabel(skipConfirmYesLabel);

        String skipConfirmNoLabel = mJsonObject.optString("skip_confirm_no_label", "").trim();
        AdSettings.getInstance().setSkipConfirmNoLabel(skipConfirmNoLabel);

        String skipConfirmTimerMessage = mJsonObject.optString("skip_confirm_timer_message", "").trim();
        AdSettings.getInstance().setSkipConfirmTimerMessage(skipConfirmTimerMessage);

        String incentMessage = mJsonObject.optString("incent_message", "").trim();
        AdSettings.getInstance().setIncentMessage(incentMessage);

        String learnMoreMessage = mJsonObject.optString("learnmore_message", "").trim();
        AdSettings.getInstance().setLearnMoreMessage(learnMoreMessage);

        int showMute = mJsonObject.optInt("show_mute");
        AdSettings.getInstance().setShowMute(showMute);

        String vpaidBackgroundImage = mJsonObject.optString("vpaid_background_image", "").trim();
        AdSettings.getInstance().setVpaidBackgroundImage(vpaidBackgroundImage);

        boolean trackViewability = mJsonObject.optBoolean("track_viewability", false);
        AdSettings.getInstance().setTrackViewability(trackViewability);

        // The key is read exactly as spelled here; a response using another spelling falls back to
        // 120.
        int viewabilityPauseDuration = mJsonObject.optInt("viewablity_pause_duration", 120);
        AdSettings.getInstance().setViewabilityPauseDuration(viewabilityPauseDuration);

        String viewabilityText = mJsonObject.optString("viewability_text", "Video Paused");
        AdSettings.getInstance().setViewabilityText(viewabilityText);

        int backDisableFlag = mJsonObject.optInt("back_disable_flag", 0);
        AdSettings.getInstance().setBackDisableFlag(backDisableFlag);

        int collectFeedback = mJsonObject.optInt("collect_feedback");
        AdSettings.getInstance().setCollectFeedback(collectFeedback);

        String htmlWrapperPath = mJsonObject.optString("html_wrapper_path", "").trim();
        AdSettings.getInstance().setHtmlWrapperPath(htmlWrapperPath);

        String mraidAndroidPath = mJsonObject.optString("mraid_android_path", "").trim();
        AdSettings.getInstance().setMraidAndroidPath(mraidAndroidPath);

        // Unlike the other paths, the feedback path is overwritten only when the key is present,
        // so an absent key keeps the earlier value.
        if (mJsonObject.has("feedback_html_path")) {
            String feedbackHtmlPath = mJsonObject.optString("feedback_html_path", "").trim();
            AdSettings.getInstance().setFeedbackHtmlPath(feedbackHtmlPath);
        }

        String vpaidhtmlpath = mJsonObject.optString("vpaid_html_wrapper_path", "").trim();
        AdSettings.getInstance().setVpaidHtmlWrapperPath(vpaidhtmlpath);

        // This value is stored without trimming.
        String gtResAnd = mJsonObject.optString("gt_res_and");
        AdSettings.getInstance().setGtResAnd(gtResAnd);

        int gestureFetchInterval = mJsonObject.optInt("gesture_fetch_interval");
        AdSettings.getInstance().setGestureFetchInterval(gestureFetchInterval);

        String blockedCategory = mJsonObject.optString("blocked_category").trim();
        AdSettings.getInstance().setBlockedCategory(blockedCategory);

        // The frame is JSON text holding border image, close button, 9-slice parameters, padding
        // and background colour. If parsing fails, only the border image URL is cleared and the
        // other frame settings keep their earlier values.
        String interstitialFrame = mJsonObject.optString("interstitial_frame").trim();
        if (StringUtils.isNotEmpty(interstitialFrame)) {
            try {
                JSONObject jsonObject = new JSONObject(interstitialFrame);
                String borderImageUrl = jsonObject.optString("border_image_url");
                AdSettings.getInstance().setBorderImageUrl(borderImageUrl);

                String closeButtonUrl = jsonObject.optString("close_button_url");
                AdSettings.getInstance().setCloseButtonUrl(closeButtonUrl);

                String frame9SliceParams = jsonObject.optString("frame_9_slice_params");
                AdSettings.getInstance().setFrame9SliceParams(frame9SliceParams);

                String padding = jsonObject.optString("padding");
                AdSettings.getInstance().setPadding(padding);

                String backgroundColor = jsonObject.optString("background_color");
                AdSettings.getInstance().setBackgroundColor(backgroundColor);
            } catch (Exception e) {
                Logger.error("Could not parse interstitial frame data ", e);
                AdSettings.getInstance().setBorderImageUrl("");
            }
        } else {
            // With restoreFrame true, an absent frame keeps the previous border image. Otherwise
            // it is cleared.
            if (!restoreFrame) {
                AdSettings.getInstance().setBorderImageUrl("");
            }
        }
    }

    /**
     * Checks for the optional 360 library by loading one of its classes by name, and repeats the
     * check on every call. Any Throwable, including a linkage error, counts as unavailable and is
     * logged as a warning.
     */
    public static boolean is360Available() {
        try {
            Class.forName("com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary");
            return true;
        } catch (Throwable e) {
            Logger.warn(" 360 EXAMPLE SDK not found");
            return false;
        }
    }

    /**
     * Lists what native requests cannot show: an overlay, extra actions, 360 video, VPAID and
     * gesture info. They are checked in that order and only the first reason found is logged. A
     * null extra-action list counts as having none.
     */
    public static boolean hasUnsupportedFeatures(Ad ad) {
        if (StringUtils.isNotEmpty(ad.getOverlayUrl())) {
            Logger.info("Ad Filter : Has overlay");
            return true;
        } else if (ad.getExtraActions() != null && ad.getExtraActions().size() > 0) {
            Logger.info("Ad Filter : Has extra action");
            return true;
        } else if (ad.is360Video()) {
            Logger.info("Ad Filter : Has 360");
            return true;
        } else if (ad.isVpaid()) {
            Logger.info("Ad Filter : Has vpaid");
            return true;
        } else if (StringUtils.isNotEmpty(ad.getGestureInfo())) {
            Logger.info("Ad Filter : Has gesture info");
            return true;
        }
        return false;
    }
}
