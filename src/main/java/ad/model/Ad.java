package ad.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ad.nielsen.NielsenData;
import app.settings.AdAction;
import app.vast.Tracker;
import verification.OmidVendor;

/**
 * A parsed ad: what every kind of ad holds (offer, trackers by event, cards, extra actions,
 * measurement vendors).
 */
public abstract class Ad implements Serializable {
    protected String offerId = "";
    protected String offerTitle = "";
    public Map<String, List<Tracker>> trackers = new HashMap<>();
    protected List<AdCard> cards = new ArrayList<>();
    protected List<AdAction> extraActions = new ArrayList<>();
    protected String overlayUrl = "";
    protected String gestureInfo = "";
    protected boolean is360Video;
    protected boolean omidEnabled;
    protected List<OmidVendor> omidVendors = new ArrayList<>();
    protected NielsenData nielsenData;

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public Map<String, List<Tracker>> getTrackers() {
        return trackers;
    }

    public void setTrackers(Map<String, List<Tracker>> trackers) {
        this.trackers = trackers;
    }

    public List<AdCard> getCards() {
        return cards;
    }

    /**
     * The first card of the given order (1 start, 2 end), or null.
     */
    public AdCard getCard(int order) {
        for (AdCard card : cards) {
            if (card.getOrder() == order) {
                return card;
            }
        }
        return null;
    }

    public List<AdAction> getExtraActions() {
        return extraActions;
    }

    public void setExtraActions(List<AdAction> extraActions) {
        this.extraActions = extraActions;
    }

    public String getOverlayUrl() {
        return overlayUrl;
    }

    public void setOverlayUrl(String overlayUrl) {
        this.overlayUrl = overlayUrl;
    }

    public String getGestureInfo() {
        return gestureInfo;
    }

    public void setGestureInfo(String gestureInfo) {
        this.gestureInfo = gestureInfo;
    }

    public boolean is360Video() {
        return is360Video;
    }

    public void set360Video(boolean is360Video) {
        this.is360Video = is360Video;
    }

    public boolean isVpaid() {
        return false;
    }

    public boolean isOmidEnabled() {
        return omidEnabled;
    }

    public void setOmidEnabled(boolean omidEnabled) {
        this.omidEnabled = omidEnabled;
    }

    public List<OmidVendor> getOmidVendors() {
        return omidVendors;
    }

    public void setOmidVendors(List<OmidVendor> omidVendors) {
        this.omidVendors = omidVendors;
    }

    public NielsenData getNielsenData() {
        return nielsenData;
    }

    public void setNielsenData(NielsenData nielsenData) {
        this.nielsenData = nielsenData;
    }
}
