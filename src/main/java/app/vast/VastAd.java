/*
 * Parses VAST ad responses into one mutable, serializable model used by the ad player. load either
 * fetches the XML or takes it as given, then follows wrapper documents up to six deep. Each
 * document goes to parseAd or parseInlineAd according to its version digit, and those methods call
 * the parse helpers that add impressions, errors, trackers, companions, icons, extension settings
 * and verification vendors to this same instance. The inline document's linear creative supplies
 * the duration, media files and click-through, and percent offsets met earlier in wrappers are
 * queued until that duration is read. Every lookup goes through the xPath field that load creates,
 * and the nested VastMediaFile, VastCompanion and VastCard classes hold the parsed children.
 */
package app.vast;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.settings.AdAction;
import config.AppConfig;
import ad.error.AdException;
import constants.VideoEvent;
import logging.Logger;
import network.ResponseHandler;
import session.SessionManager;
import app.helper.QueryUtils;
import app.helper.RequestBuilder;
import app.helper.StringUtils;
import verification.OmidVendor;

/**
 * This class represents a parsed and compliant VAST tag.
 */
public class VastAd implements Serializable {
    /**
     * Static vast Constants
     */
    public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    public static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
    /**
     * Each entry is replaced with the BLANKS entry at the same position, which removes line breaks
     * and spaces from media file URLs, so both arrays must keep the same length.
     */
    public static final String[] LINE_BREAKS = {"\n", "\r\n", "\r", " "}; // for stripping white spaces in URLs
    public static final String[] BLANKS = {"", "", "", ""};
    /**
     * VastCompanion reads these companion attributes through getAdAttributes; sequence is listed
     * here, but no branch there stores it.
     */
    public static final List<String> AD_ATTRIBUTES = Arrays.asList("id", "width", "height", "expandedWidth", "expandedHeight", "sequence");
    public static final List<String> AD_ID_ATTRIBUTES = Arrays.asList("AdID", "sequence");

    static {
        // Keep external entities out of parsed ad responses where the parser supports it
        try {
            // Set once at class load, before any builder exists, so every builder that load
            // creates inherits these settings.
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the platform parser does not support these features
        }
    }

    /**
     * A shared instance that carries only error code 303; its collections are ordinary mutable
     * lists and maps, so a change made through one holder is seen by every holder.
     */
    public static final VastAd EMPTY_AD = new VastAd(303);
    public boolean is360Video;
    /**
     * Stays null until parseDuration runs, and whenDurationKnown uses that null to decide whether
     * a percent offset must wait; it becomes ZERO when the document has no Duration element.
     */
    public Duration duration;
    /**
     * The trimmed Duration text as read, or null when the element is absent or blank.
     */
    public String durationText = "";
    public String clickThrough;
    public String adParameters = "";
    public String vastHtml;
    public String vastTagUri;
    /**
     * Maps an event name to its trackers. Lists are only appended to, never replaced, so a wrapper
     * chain yields the trackers of every document in it.
     */
    public Map<String, List<Tracker>> trackers = new HashMap<>();
    /**
     * Filled by putMediaFile through putMediaFileAt, which overwrites by index; getBestMediaFile
     * picks from this list.
     */
    public final List<VastMediaFile> mediaFiles = new ArrayList<>();
    public List<VastCompanion> companions = new ArrayList<>();
    public List<AdAction> icons = new ArrayList<>();
    public List<VastCard> cards = new ArrayList<>();
    public String analytics = "";
    public String analyticsKey = "";
    public String analyticsData = "";
    public String nielsenKey = "";
    public String nielsenUrl = "";
    public String nielsenCi = "";
    public String nielsenCa = "";
    public String nielsenPlacementId = "";
    public String nielsenCreativeId = "";
    public String viewabilityAction = "";
    public String extraActions = "";
    public String invalidCachedOfferIds = "";
    public String gratificationInfo = "";
    public String gratificationTime = "";
    public String webViewBaseUrl = "";
    /**
     * Zero means no error. load stops following wrappers as soon as any step makes this non-zero.
     */
    public int errorCode = 0;

    public String videoPlacementType;
    /**
     * Set only from the first document of a chain, and copied into each icon that parseIcons
     * builds afterwards.
     */
    public String adId = "";
    public String adTitle = "";
    /**
     * Holds milliseconds once a skip offset is parsed; stays -1000.0 when none is found.
     */
    public Double skipOffset = -1000.0;
    public double totalDuration = 0;
    public double overlayRatio;
    public String overlayUrl;
    public double viewCost = 0;
    public String hapticFeedback = "";
    public String gestureInfo = "";
    public String moatImpression = "";
    public boolean coppaEnabled = false;
    /**
     * Set from the extension data. When true, load stops after the current document even if that
     * document is a wrapper.
     */
    public boolean imaTracking = false;
    public boolean isOmidEnabled = true;
    public boolean canZoom = false;
    public boolean canOpenExternal = false;
    public boolean canAutoPlay = false;
    public boolean canScroll = false;
    public boolean shouldAskPermission = true;

    /**
     * Transient, so a deserialized instance has neither of these until load creates them again.
     * Every select and parse method evaluates through xPath, so load must run first.
     */
    public transient DocumentBuilder documentBuilder;
    public transient XPath xPath;

    public List<String> extensionList = new ArrayList<>();
    /**
     * parseVersion overwrites this with the raw version attribute of each document it reads.
     */
    public String vastVersion = "2.0";
    public List<VastCard> cardList = new ArrayList<>();
    public List<String> pendingNodes = new ArrayList<>();
    /**
     * Setters of the percent offsets met before the duration (in a wrapper): parseDuration runs them.
     */
    public transient List<Runnable> pendingOffsets = new ArrayList<>();
    /**
     * Read only from the Ad element of the first document, and true only for the text true,
     * ignoring case.
     */
    public boolean conditionalAd = false;
    public String platform = "unknown";
    public String deviceType = "unknown";
    public List<String> linearTags = new ArrayList<>();
    public long timestamp = 0;

    public String trackId = "";
    public String serverUa = "";
    public String deviceIp = "";
    public String omidPartner = "";
    public String playerCapability = "";
    public String inventoryState = "";
    public String gdprConsent = "";
    public String vastVersions = "";
    public String apiFrameworks = "";
    public String verificationVendors = "";
    public String clientUa = "";
    public String supportedExtension = "";
    public String mimeType = "";
    public String clickType = "";
    /**
     * Receives one vendor per verification node, from both the extension path and the direct
     * AdVerifications path of every document in the chain.
     */
    public List<OmidVendor> verifications = new ArrayList<>();


    /**
     * Set when a JavaScript VPAID media file is found
     */
    public boolean isVpaid;

    /**
     * Set when a flash VPAID media file is found
     */
    public boolean isFlashVpaid;

    public VastAd() {
        new VastAd(0);
    }

    /**
     * @param errorCode the error code to be associated with the vastAd
     */
    public VastAd(int errorCode) {
        this.errorCode = errorCode;
        isVpaid = false;
        isFlashVpaid = false;

    }

    /**
     * Serializes a DOM node to markup without an XML declaration, using a new Transformer on each
     * call. Any failure is logged and whatever was already written is returned, possibly an empty
     * string, so callers check the result for blank text.
     */
    public static String nodeToString(org.w3c.dom.Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (Throwable te) {
            Logger.error("nodeToString Transformer Exception ", te);
        }
        return sw.toString();
    }

    /**
     * Reads a duration either as a plain count of milliseconds or as an h:m:s clock value. Null
     * text, blank text and two-part text all give ZERO. The split on colon or dot turns
     * 00:01:30.500 into the tokens 00, 01, 30 and 500, so hours are 0, minutes 1 and seconds 30,
     * and the part after the dot is not used. The text 4500 gives 4500 ms, while a single token
     * that is not a number makes Long.parseLong throw NumberFormatException to the caller.
     */
    public static Duration toDuration(String duration) {
        Duration d = Duration.ZERO;
        if (duration == null) {
            return d;
        }

        // Empty text splits into one empty token, and the blank check on the next line keeps that
        // token away from parseLong.
        String[] tokens = duration.split(":|\\.");
        if (TextUtils.isNotBlank(duration) && tokens.length == 1) {
            d = Duration.ofMillis(Long.parseLong(duration));
        } else if (tokens.length >= 3) {
            d = Duration.ofHours(NumberUtils.parseLong(tokens[0], 0L))
                    .withMinutes(NumberUtils.parseLong(tokens[1], 0L))
                    .withSeconds(NumberUtils.parseLong(tokens[2], 0L));
            Logger.debug("Duration: {} " + d.getMillis());
        }

        return d;
    }

    public static List getAdAttributes() {
        return AD_ATTRIBUTES;
    }

    /**
     * Looks only at direct Wrapper children of the given Ad node.
     */
    public Node findWrapper(final Node document) {
        return selectNode("Wrapper", document);
    }

    /**
     * Reads the id attribute of the Ad node, and the conditionalAd attribute only when an id
     * exists; an Ad without an id leaves both fields unchanged.
     */
    public void parseAdId(final Node document) {
        if (document != null &&
                document.getAttributes() != null &&
                document.getAttributes().getNamedItem("id") != null) {
            adId = document.getAttributes().getNamedItem("id").getTextContent();
            if (document.getAttributes().getNamedItem("conditionalAd") != null) {
                conditionalAd = Boolean.valueOf(document.getAttributes().getNamedItem("conditionalAd").getTextContent());
            }
        }
    }

    /**
     * Null when the linear node has no AdParameters or only blank text, because selectText returns
     * null in both cases.
     */
    public void parseAdParameters(final Node document) {
        this.adParameters = selectText("AdParameters", document);
    }

    /**
     * Parses the companion ads of the given node.
     */
    public void parseCompanions(Node document) {
        // Takes every Companion under any creative of the node, so a wrapper chain adds the
        // companions of each document. Any failure, including one thrown by a VastCompanion
        // constructor, is logged and skips the remaining companions of this node.
        try {
            NodeList companionList = (NodeList) xPath.evaluate("Creatives/Creative/CompanionAds/Companion", document, XPathConstants.NODESET);
            if (companionList != null && companionList.getLength() > 0) {
                for (int i = 0; i < companionList.getLength(); i++) {
                    Node companionNode = companionList.item(i);
                    Logger.debug("Processing Companion Node: {} " + companionNode.getTextContent());
                    addCompanion(companionNode);
                }
            }
        } catch (Throwable t) {
            Logger.error("Exception: ", t);
        }
        Logger.debug("Companion Ads: {} " + companions);
    }

    public final void addCompanion(Node node) {
        companions.add(new VastCompanion(node, this));
    }

    /**
     * Blank CustomClick entries are skipped. Unlike the Error and Impression lists, the
     * CustomClick list is created only once a non-blank entry is found.
     */
    public void parseCustomClicks(final Node document) {
        try {
            NodeList nodeList = (NodeList) xPath.evaluate("VideoClicks/CustomClick", document, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                String customClick = nodeList.item(i).getTextContent();
                if (TextUtils.isNotBlank(customClick)) {
                    if (trackers.get("CustomClick") == null) {
                        trackers.put("CustomClick", new ArrayList<>());
                    }
                    trackers.get("CustomClick").add(new Tracker(customClick));
                    Logger.debug("Custom Click Tracking: {} " + customClick);

                }
            }
        } catch (Throwable t) {
            Logger.error("Exception: ", t);
        }
    }

    /**
     * Must run before the node's tracking events, skip offset and icons, so that their percent
     * offsets resolve at once. After storing the duration it runs every setter queued by
     * whenDurationKnown and then clears the queue; for example, a wrapper progress tracker at 25%
     * becomes 7500 ms when the inline duration is 30000 ms.
     */
    public void parseDuration(final Node document) {
        String duration = selectText("Duration", document);
        this.durationText = duration;
        this.duration = toDuration(duration);
        // From here on duration is non-null, ZERO included, so offsets met later run at once
        // instead of being queued.
        for (Runnable setter : pendingOffsets) {
            setter.run();
        }
        pendingOffsets.clear();
    }

    /**
     * Creates the Error list even when no Error element exists, so the list is present after any
     * document; empty texts are skipped.
     */
    public void parseErrors(final Node document) {
        try {
            List<Tracker> errors = trackers.get("Error");
            if (errors == null) {
                errors = new ArrayList<>();
                trackers.put("Error", errors);
            }

            NodeList errList = (NodeList) xPath.evaluate("Error", document, XPathConstants.NODESET);
            for (int i = 0; i < errList.getLength(); i++) {
                String url = errList.item(i).getTextContent();
                if (TextUtils.isNotEmpty(url)) {
                    errors.add(new Tracker(url));
                }
            }
            Logger.debug("Error: {} " + errors);
        } catch (Exception e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Reads the extension data of an InLine or Wrapper node in four independent steps. It stores
     * the markup of each Extension, copies the settings found under the first custom extension
     * child, appends viewable-impression markup, and adds verification vendors. A setting
     * overwrites its earlier value only when its element is present, so across a chain the
     * document parsed last wins for each setting.
     */
    public void parseExtensions(Node document) {
        NodeList nodeList = selectNodes("Extensions/Extension", document);
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i) != null) {
                    extensionList.add(nodeToString(nodeList.item(i)));
                }
            }
        }


        // Only the first such child of any Extension is read; the same child in a later Extension
        // element is ignored.
        Node node = selectNode("Extensions/Extension/Tellalin", document);
        if (node != null) {
            NodeList cardNodes = selectNodes("Cards/Card", node);
            Logger.debug("CardNodes are {} " + cardNodes);
            if (cardNodes != null) {
                for (int i = 0; i < cardNodes.getLength(); i++) {
                    Logger.debug("Media Node is {} " + cardNodes.item(i));
                    cards.add(new VastCard(cardNodes.item(i), this));
                }
            }

            Node vcNode = selectNode("vc", node);
            if (vcNode != null) {
                // Unparsable text gives 0.0.
                viewCost = NumberUtils.parseDouble(vcNode.getTextContent(), 0.0);
            }

            Node skipOffsetNode = selectNode("SkipOffset", node);
            if (skipOffsetNode != null) {
                // In parseInlineAd this runs after parseSkipOffset, so this value replaces the
                // skipoffset attribute of the Linear node.
                setSkipOffset(skipOffsetNode.getTextContent());
            }

            Node analyticsNode = selectNode("Analytics", node);
            if (analyticsNode != null) {
                this.analytics = analyticsNode.getTextContent();
            }

            Node analyticsKeyNode = selectNode("AnalyticsKey", node);
            if (analyticsKeyNode != null) {
                this.analyticsKey = analyticsKeyNode.getTextContent();
            }

            Node analyticsDataNode = selectNode("AnalyticsData", node);
            if (analyticsDataNode != null) {
                this.analyticsData = analyticsDataNode.getTextContent();
            }

            Node nielsenKeyNode = selectNode("NielsenKey", node);
            if (nielsenKeyNode != null) {
                this.nielsenKey = nielsenKeyNode.getTextContent();
            }

            Node nielsenUrlNode = selectNode("NielsenUrl", node);
            if (nielsenUrlNode != null) {
                this.nielsenUrl = nielsenUrlNode.getTextContent();
            }

            Node nielsenCiNode = selectNode("NielsenCI", node);
            if (nielsenCiNode != null) {
                this.nielsenCi = nielsenCiNode.getTextContent();
            }

            Node nielsenCaNode = selectNode("NielsenCA", node);
            if (nielsenCaNode != null) {
                this.nielsenCa = nielsenCaNode.getTextContent();
            }

            Node nielsenPlacementNode = selectNode("NielsenPlacementId", node);
            if (nielsenPlacementNode != null) {
                this.nielsenPlacementId = nielsenPlacementNode.getTextContent();
            }

            Node nielsenCreativeNode = selectNode("NielsenCreativeId", node);
            if (nielsenCreativeNode != null) {
                this.nielsenCreativeId = nielsenCreativeNode.getTextContent();
            }

            Node viewabilityNode = selectNode("ViewabilityAction", node);
            if (viewabilityNode != null) {
                this.viewabilityAction = viewabilityNode.getTextContent();
            }

            Node extraActionsNode = selectNode("ExtraActions", node);
            if (extraActionsNode != null) {
                this.extraActions = extraActionsNode.getTextContent();
            }

            Node invalidCachedOfferIdsNode = selectNode("InvalidCachedOfferIds", node);
            if (invalidCachedOfferIdsNode != null) {
                this.invalidCachedOfferIds = invalidCachedOfferIdsNode.getTextContent();
            }

            Node gratificationInfoNode = selectNode("GratificationInfo", node);
            if (gratificationInfoNode != null) {
                this.gratificationInfo = gratificationInfoNode.getTextContent();
            }

            Node gratificationTimeNode = selectNode("GratificationTime", node);
            if (gratificationTimeNode != null) {
                this.gratificationTime = gratificationTimeNode.getTextContent();
            }

            Node webViewBaseUrlNode = selectNode("WebViewBaseUrl", node);
            if (webViewBaseUrlNode != null) {
                this.webViewBaseUrl = webViewBaseUrlNode.getTextContent();
            }

            Node adOverlayNode = selectNode("AdOverlay", node);
            if (adOverlayNode != null) {
                Node adOverlayDimensionRatioNode = selectNode("AdOverlayDimensionRatio", adOverlayNode);
                if (adOverlayDimensionRatioNode != null) {
                    // Keeps the previous ratio when the text does not parse.
                    this.overlayRatio = NumberUtils.parseDouble(adOverlayDimensionRatioNode.getTextContent(), this.overlayRatio);
                }
                Node adOverlayUrlNode = selectNode("AdOverlayUrl", adOverlayNode);
                if (adOverlayUrlNode != null) {
                    this.overlayUrl = adOverlayUrlNode.getTextContent();
                }
            }

            Node videoPlacementTypeNode = selectNode("VideoPlacementType", node);
            if (videoPlacementTypeNode != null) {
                this.videoPlacementType = String.valueOf(videoPlacementTypeNode.getTextContent());
            }

            Node is360VideoNode = selectNode("Is360Video", node);
            if (is360VideoNode != null) {
                // Boolean.valueOf gives true only for the text true, ignoring case; any other
                // text, including 1, gives false.
                this.is360Video = Boolean.valueOf(is360VideoNode.getTextContent());
            }

            // Replay trackers go into the shared trackers map under the replay event name, and
            // hasVideoReplay checks that entry.
            String event = VideoEvent.VIDEO_EVENT_REPLAY.getName();
            Node replayNode = selectNode(event, node);
            if (replayNode != null) {
                if (trackers.get(event) == null) {
                    trackers.put(event, new ArrayList<>());
                }
                trackers.get(event).add(new Tracker(replayNode.getTextContent()));
            }
            Node omidNode = selectNode("isOMIDEnabled", node);
            if (omidNode != null) {
                // Only the exact text 1 enables this; any other text disables it, and an absent
                // element keeps the current value, which starts as true.
                this.isOmidEnabled = omidNode.getTextContent().equals("1");
            }

            Node hapticFeedBackNode = selectNode("HapticFeedback", node);
            if (hapticFeedBackNode != null) {
                this.hapticFeedback = hapticFeedBackNode.getTextContent();
            }

            Node gestureInfoNode = selectNode("GestureInfo", node);
            if (gestureInfoNode != null) {
                this.gestureInfo = gestureInfoNode.getTextContent();
            }

            Node coppaNode = selectNode("CoppaEnabled", node);
            if (coppaNode != null) {
                this.coppaEnabled = Boolean.valueOf(coppaNode.getTextContent());
            }
            Node imaTrackingNode = selectNode("ImaTracking", node);
            if (imaTrackingNode != null) {
                this.imaTracking = Boolean.valueOf(imaTrackingNode.getTextContent());
            }

            Node webSettingNode = selectNode("AdditionalWebSettings", node);
            if (webSettingNode != null) {
                Node canZoomNode = selectNode("canZoom", webSettingNode);
                if (canZoomNode != null) {
                    this.canZoom = Boolean.valueOf(canZoomNode.getTextContent());
                }
                Node canOpenExternalNode = selectNode("canOpenExternal", webSettingNode);
                if (canOpenExternalNode != null) {
                    this.canOpenExternal = Boolean.valueOf(canOpenExternalNode.getTextContent());
                }
                Node canAutoPlayNode = selectNode("canAutoPlay", webSettingNode);
                if (canAutoPlayNode != null) {
                    this.canAutoPlay = Boolean.valueOf(canAutoPlayNode.getTextContent());
                }
                Node canScrollNode = selectNode("canScroll", webSettingNode);
                if (canScrollNode != null) {
                    this.canScroll = Boolean.valueOf(canScrollNode.getTextContent());
                }

                Node shouldAskPermissionNode = selectNode("shouldAskPermission", webSettingNode);
                if (shouldAskPermissionNode != null) {
                    this.shouldAskPermission = Boolean.valueOf(shouldAskPermissionNode.getTextContent());
                }

            }

            Node trackIdNode = selectNode("TrackId", node);
            // These fields are trimmed and replaced only by non-blank text, so a blank element
            // keeps the earlier value.
            if (trackIdNode != null && TextUtils.isNotBlank(trackIdNode.getTextContent())) {
                trackId = trackIdNode.getTextContent().trim();
            }

            Node serverUANode = selectNode("ServerUA", node);
            if (serverUANode != null && TextUtils.isNotBlank(serverUANode.getTextContent())) {
                serverUa = serverUANode.getTextContent().trim();
            }

            Node deviceIpNode = selectNode("DeviceIp", node);
            if (deviceIpNode != null && TextUtils.isNotBlank(deviceIpNode.getTextContent())) {
                deviceIp = deviceIpNode.getTextContent().trim();
            }

            Node omidPartnerNode = selectNode("OMIDPartner", node);
            if (omidPartnerNode != null && TextUtils.isNotBlank(omidPartnerNode.getTextContent())) {
                omidPartner = omidPartnerNode.getTextContent().trim();
            }

            Node playerCapabilityNode = selectNode("PlayerCapability", node);
            if (playerCapabilityNode != null && TextUtils.isNotBlank(playerCapabilityNode.getTextContent())) {
                playerCapability = playerCapabilityNode.getTextContent().trim();
            }

            Node inventoryStateNode = selectNode("InventoryState", node);
            if (inventoryStateNode != null && TextUtils.isNotBlank(inventoryStateNode.getTextContent())) {
                inventoryState = inventoryStateNode.getTextContent().trim();
            }

            Node gdprConsentNode = selectNode("GDPRConsent", node);
            if (gdprConsentNode != null && TextUtils.isNotBlank(gdprConsentNode.getTextContent())) {
                gdprConsent = gdprConsentNode.getTextContent().trim();
            }

            Node vastVersionsNode = selectNode("VastVersions", node);
            if (vastVersionsNode != null && TextUtils.isNotBlank(vastVersionsNode.getTextContent())) {
                vastVersions = vastVersionsNode.getTextContent().trim();
            }

            Node apiFrameworksNode = selectNode("APIFrameworks", node);
            if (apiFrameworksNode != null && TextUtils.isNotBlank(apiFrameworksNode.getTextContent())) {
                apiFrameworks = apiFrameworksNode.getTextContent().trim();
            }

            Node verificationVendorsNode = selectNode("VerificationVendors", node);
            if (verificationVendorsNode != null && TextUtils.isNotBlank(verificationVendorsNode.getTextContent())) {
                verificationVendors = verificationVendorsNode.getTextContent().trim();
            }

            Node clientUanode = selectNode("ClientUA", node);
            if (clientUanode != null && TextUtils.isNotBlank(clientUanode.getTextContent())) {
                clientUa = clientUanode.getTextContent().trim();
            }

            Node supportedExtensionNode = selectNode("SupportedExtension", node);
            if (supportedExtensionNode != null && TextUtils.isNotBlank(supportedExtensionNode.getTextContent())) {
                supportedExtension = supportedExtensionNode.getTextContent().trim();
            }

            Node mimeTypeNode = selectNode("MimeType", node);
            if (mimeTypeNode != null && TextUtils.isNotBlank(mimeTypeNode.getTextContent())) {
                mimeType = mimeTypeNode.getTextContent().trim();
            }

            Node clickTypeNode = selectNode("ClickType", node);
            if (clickTypeNode != null && TextUtils.isNotBlank(clickTypeNode.getTextContent())) {
                clickType = clickTypeNode.getTextContent().trim();
            }
        }

        // Joins the markup of every ViewableImpression found under the extensions' verifications
        // with semicolons, after any value already stored. With an existing value a and two new
        // nodes X and Y the result is a;X;Y. When nothing new is found, the builder holds a; and
        // is cut back to a.
        try {
            NodeList extensionNodes = selectNodes("Extensions/Extension", document);

            if (extensionNodes != null && extensionNodes.getLength() > 0) {
                StringBuilder sb = new StringBuilder(TextUtils.isNotBlank(moatImpression) ? moatImpression + ";" : "");
                for (int a = 0; a < extensionNodes.getLength(); a++) {
                    NodeList impressionNodes = selectNodes("AdVerifications/Verification/ViewableImpression", extensionNodes.item(a));
                    if (impressionNodes != null && impressionNodes.getLength() > 0) {
                        for (int k = 0; k < impressionNodes.getLength(); k++) {
                            Node impressionNode = impressionNodes.item(k);
                            if (impressionNode != null) {
                                String impression = nodeToString(impressionNode);
                                if (TextUtils.isNotBlank(impression)) {
                                    sb.append(impression).append(";");
                                }
                            }
                        }
                    }

                }
                // Removes the single trailing separator that every append leaves behind.
                if (sb.lastIndexOf(";") != -1) {
                    moatImpression = sb.deleteCharAt(sb.length() - 1).toString();
                }

            }
        } catch (Exception e) {
            Logger.error("MOAT impression parsing error", e);
        }

        // For OMIDV
        try {
            // Verifications nested inside an Extension element.
            NodeList verifications = selectNodes("Extensions/Extension/AdVerifications/Verification", document);
            if (verifications != null && verifications.getLength() > 0) {
                for (int a = 0; a < verifications.getLength(); a++) {
                    Node s = verifications.item(a);
                    if (s != null) {
                        this.verifications.add(new OmidVendor(s));
                    }

                }
            }
        } catch (Exception e) {
            Logger.error("Ad Verification parsing error", e);
        }


        // Verifications placed directly under the InLine or Wrapper node. This path differs from
        // the one above, so each verification node is added by only one of the two lookups.
        try {
            NodeList verifications = selectNodes("AdVerifications/Verification", document);

            if (verifications != null && verifications.getLength() > 0) {
                for (int a = 0; a < verifications.getLength(); a++) {
                    Node s = verifications.item(a);
                    if (s != null) {
                        this.verifications.add(new OmidVendor(s));
                    }

                }
            }
        } catch (Exception e) {
            Logger.error("Ad Verification parsing error", e);
        }
    }

    /**
     * Follows the same pattern as parseErrors: the Impression list is created even when it stays
     * empty, and each document in a chain appends its own entries.
     */
    public void parseImpressions(final Node document) {
        try {
            List<Tracker> impressions = trackers.get("Impression");
            if (impressions == null) {
                impressions = new ArrayList<>();
                trackers.put("Impression", impressions);
            }
            NodeList nodeList = (NodeList) xPath.evaluate("Impression", document, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                String impression = nodeList.item(i).getTextContent();
                if (TextUtils.isNotEmpty(impression)) {
                    impressions.add(new Tracker(impression));
                }
            }
            Logger.debug("Impressions: {} " + impressions);
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Null when the element is absent or blank; both parse methods skip this call for a VPAID
     * linear node.
     */
    public void parseClickThrough(final Node document) {
        clickThrough = selectText("VideoClicks/ClickThrough", document);
        Logger.debug("Click Through: {} " + clickThrough);
    }

    /**
     * Relies on isVpaid, which findLinearNode sets, so it must run after that call. For VPAID it
     * keeps only the JavaScript VPAID files. Otherwise it places video/mp4 files first and
     * video/x-mp4 files after them, so two mp4 files and one x-mp4 file land at indexes 0, 1 and
     * 2. Whitespace is stripped from the URLs of VPAID and x-mp4 nodes only, in the DOM itself,
     * before VastMediaFile reads them.
     */
    public final void putMediaFile(Node node) {
        try {
            if (isVpaid) {
                NodeList nodeList = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", node, XPathConstants.NODESET);
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node mediaNode = nodeList.item(j);
                    mediaNode.setTextContent(TextUtils.replaceAll(mediaNode.getTextContent(), LINE_BREAKS, BLANKS));
                    putMediaFileAt(mediaNode, j);
                }
            } else {
                NodeList nodeList = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", node, XPathConstants.NODESET);
                Logger.debug("MediaNodes are {} " + nodeList);
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Logger.debug("Media Node is {} " + nodeList.item(j));
                    putMediaFileAt(nodeList.item(j), j);
                }

                NodeList gifMediaFileList = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", node, XPathConstants.NODESET);
                for (int j = 0; j < gifMediaFileList.getLength(); j++) {
                    Node mediaNode = gifMediaFileList.item(j);
                    // remove whitespaces in url
                    mediaNode.setTextContent(TextUtils.replaceAll(mediaNode.getTextContent(), LINE_BREAKS, BLANKS));
                    // after the mp4 files, so that none of them is replaced
                    putMediaFileAt(mediaNode, nodeList.getLength() + j);
                }
            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        Logger.debug("Media Files: {} " + mediaFiles);
    }

    /**
     * Replaces the entry at the index when one exists and appends otherwise. With a gap, such as
     * index 3 on a list of one file, the file is appended at index 1 rather than 3. A null node is
     * ignored.
     */
    public final void putMediaFileAt(Node node, int index) {
        if (node == null) {
            return;
        }
        if (mediaFiles.size() > index) {
            mediaFiles.set(index, new VastMediaFile(node));
        } else {
            mediaFiles.add(new VastMediaFile(node));
        }
    }

    public final void parseAdTitle(Node document) {
        adTitle = selectText("AdTitle", document);
    }

    /**
     * Reads the lowercase skipoffset attribute on the Linear node itself; a node without
     * attributes, or without this one, changes nothing.
     */
    public void parseSkipOffset(Node node) {
        Node skipOffsetNode = node.getAttributes() != null ? node.getAttributes().getNamedItem("skipoffset") : null;
        if (skipOffsetNode != null) {
            setSkipOffset(skipOffsetNode.getTextContent());
        }
    }

    /**
     * Adds one tracker per Tracking child, filed under its event attribute, which every Tracking
     * node must carry. A progress tracker's offset attribute is turned into milliseconds, and this
     * is deferred when the offset is a percent and no duration is known yet, as in a wrapper.
     * ClickTracking entries from VideoClicks are merged into one list, which is created even when
     * it stays empty.
     */
    public void parseTrackingEvents(Node node) {
        try {
            NodeList nodeList = (NodeList) xPath.evaluate("TrackingEvents/Tracking", node, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node item = nodeList.item(i);
                String event = item.getAttributes().getNamedItem("event").getTextContent();
                Logger.debug("Node event: {} " + event);
                if (trackers.get(event) == null) {
                    trackers.put(event, new ArrayList<>());
                }
                Tracker tracker = new Tracker(item.getTextContent());
                if ("progress".equalsIgnoreCase(event) && item.getAttributes().getNamedItem("offset") != null) {
                    String offset = item.getAttributes().getNamedItem("offset").getTextContent();
                    // The lambda captures this tracker, so a deferred offset is set later on the
                    // same object already stored in the map.
                    whenDurationKnown(offset, () -> tracker.setOffset(parseOffsetMillis(offset)));
                }
                trackers.get(event).add(tracker);
            }
            //adding click trackers under one source.
            if (trackers.get("ClickTracking") == null) {
                trackers.put("ClickTracking", new ArrayList<>());
            }
            NodeList clickTrackingNodes = (NodeList) xPath.evaluate("VideoClicks/ClickTracking", node, XPathConstants.NODESET);
            for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
                String tracking = clickTrackingNodes.item(i).getTextContent();
                if (TextUtils.isNotBlank(tracking)) {
                    trackers.get("ClickTracking").add(new Tracker(tracking));
                    Logger.debug("Click Tracking: {} " + tracking);

                }
            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        Logger.debug("Trackers: {} " + trackers);
    }

    /**
     * Return a single Node from document.
     *
     * @param expression The expression to match
     * @param document   The DOM document to look for the node in
     * @return the selected Node
     */
    public Node selectNode(final String expression, final Node document) {
        // Any evaluation error, including one from a null xPath, is logged and gives null, the
        // same result as no match.
        try {
            NodeList nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
            if (nodeList != null && nodeList.getLength() > 0) {
                return nodeList.item(0);
            }
        } catch (Exception e) {
            Logger.error("Exception: ", e);
        }
        return null;
    }

    /**
     * An absolute path from the document root, so only the first Ad of a response is ever parsed.
     */
    public Node findAd(final Node document) {
        return selectNode("/VAST/Ad[1]", document);
    }

    /**
     * This method downloads and initialize the VAST document. Note that in case of VAST wrapper, this method executes
     * the same logic repeatedly fetching the wrapped Ad.
     *
     * @param vastResponse the VAST response or an uri
     */
    public void load(String vastResponse, Context context) {
        // Initialize the document builder
        try {
            // Each load gets a fresh builder and XPath; all the parse helpers depend on xPath
            // being set here.
            documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            xPath = XPATH_FACTORY.newXPath();
        } catch (ParserConfigurationException e) {
            Logger.error("Could not initialize the document builder factory!!", e);
            return;
        }
        // Download over HTTP(S) if an url
        this.vastTagUri = vastResponse;
        // Counts the documents handled, starting at 1. The parse methods use the value 1 to
        // recognize the outermost document.
        int retryCount = 0;
        String vastXml = "";
        // false while the last document parsed was a wrapper
        boolean chainEnded = true;
        // Each pass handles one document: it fetches or takes the XML, parses it, and continues
        // only while the document was a wrapper and no error occurred. For a wrapper, parseAd or
        // parseInlineAd replaces vastTagUri with the wrapped tag, and that drives the next pass.
        while (true) {
            chainEnded = true;
            retryCount++;
            //check if content is url
            if (vastTagUri.startsWith("http")) {
                try {
                    // Macros are expanded on every hop, so each wrapped URI gets the same
                    // substitution.
                    vastTagUri = RequestBuilder.applyAdMacros(vastTagUri, context, this);
                    Logger.debug("VastTagURI: {} " + vastTagUri);

                    vastXml = QueryUtils.fetch(vastTagUri, "", new ResponseHandler());
                } catch (AdException e) {
                    Logger.exception(e);
                    // nothing fetched: the previous document is not parsed again
                    vastXml = "";
                }
            } else {
                vastXml = vastTagUri;
            }

            // Empty content, from either a failed fetch or empty input, ends loading with 301.
            if (TextUtils.isEmpty(vastXml)) {
                Logger.warn("Empty url content");
                errorCode = 301;
                break;
            }
            ByteArrayInputStream stream = null;
            // Parse the document
            try {
                stream = new ByteArrayInputStream(vastXml.getBytes(Encoding.CHARSET));
                Document doc = documentBuilder.parse(stream);
                Element element = doc.getDocumentElement();

                // Checked against the root element, so a well-formed document whose root is not
                // VAST gives 101.
                Node ad = findVast(element);
                if (ad == null) {
                    Logger.warn("XML is not VAST");
                    errorCode = 101;
                    break;
                } else {
                    Logger.debug("VAST element is present");
                }

                int version = parseVersion(ad);
                if (version == 0) {
                    Logger.warn("version is absent");
                    errorCode = 102;
                    break;
                }

                Logger.debug("vast version ---- {} " + vastVersion);

                // Version 2 goes to parseAd, and version 3 goes to parseInlineAd, which also reads
                // the skip offset, custom clicks and icons. Version 4 goes to parseVast4. Each
                // returns true when the chain ends with this document.
                switch (version) {
                    case 2:
                        chainEnded = parseAd(retryCount, element);
                        break;
                    case 3:
                        chainEnded = parseInlineAd(retryCount, element);
                        break;
                    case 4:
                        chainEnded = parseVast4(retryCount, element);
                        break;
                    // Any other leading digit, such as 1, also gives 102.
                    default:
                        Logger.warn("incompatible vast version");
                        //The VAST version of the response is not supported.
                        errorCode = 102;
                        break;
                }
                // Ends the loop right after any document whose extension set imaTracking, even
                // when that document was a wrapper.
                if (imaTracking) {
                    break;
                }

            } catch (IOException | SAXException e) {
                // A parse failure sets 100, and the exit check below then ends the loop.
                Logger.error("Exception: ", e);
                errorCode = 100;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Logger.error("Could not close input stream", e);
                    }
                }
            }
            // Handles at most six documents. After five wrappers, the sixth pass brings retryCount
            // to 6, and the loop ends whatever that document was.
            if (retryCount > 5 || chainEnded || errorCode != 0) {
                break; // No wrapper anymore
            }
        }
        // Six wrappers in a row with no error end as 302; a chain that ended normally or failed
        // keeps its own code.
        if (retryCount > 5 && !chainEnded && errorCode == 0) {
            this.errorCode = 302;
        }
    }

    /**
     * Parses one version 2 document into this instance. It returns true when the document ends the
     * chain, and false for a wrapper or a missing Ad. For an inline ad it reads impressions,
     * errors and the title first, then the linear creative chosen by findLinearNode, then the
     * companions. For a wrapper it takes only impressions, errors, the first Linear's tracking
     * events, companions and extensions, and points vastTagUri at the wrapped tag.
     */
    public final boolean parseAd(int retryCount, Node rootNode) {

        Node ad = findAd(rootNode);

        if (ad != null) {
            Logger.debug("Ad element is present");
            // Only the outermost document's Ad id is kept.
            if (retryCount == 1) {
                parseAdId(ad);
                Logger.debug("AD ID updated to: {} " + adId);

            }
        } else {
            Logger.warn("Ad element is absent");
            errorCode = 303;
            // Returns false here, but errorCode 303 still makes load leave its loop.
            return false;
        }

        Node wrapperNode = findWrapper(ad);
        if (wrapperNode == null) {
            Logger.debug("This is not a wrapper.");
            Node inLineNode = findInline(ad);
            if (inLineNode != null) {
                Logger.debug("This is inline VAST");
                parseImpressions(inLineNode);
                parseErrors(inLineNode);
                parseAdTitle(inLineNode);

                Node linearNode = findLinearNode(inLineNode);
                if (linearNode != null) {
                    // the duration first: percent offsets are taken from it
                    parseDuration(linearNode);
                    parseTrackingEvents(linearNode);
                    parseExtensions(inLineNode);
                    // Must follow findLinearNode, whose isVpaid flag decides which media files are
                    // taken.
                    putMediaFile(linearNode);
                    parseAdParameters(linearNode);
                    if (isVpaid) {
                        Logger.debug("JS Vpaid present");
                    } else {

                        parseClickThrough(linearNode);
                    }
                } else {
                    Logger.warn("No compatible linear node");
                    errorCode = 405;
                }
                parseCompanions(inLineNode);
            } else {
                Logger.warn("Inline Node Absent");
                errorCode = 300;
            }
            // Returns true even when the linear or inline node was missing; the error code set
            // above carries that outcome to load.
            return true;
        } else {
            Logger.debug("This is a wrapper");
            // Retrieve VAST from other link
            vastTagUri = getWrapperUri(wrapperNode);
            Logger.debug("VastTagURI: {} " + vastTagUri);
            parseImpressions(wrapperNode);
            parseErrors(wrapperNode);
            Node wrapperLinearNode = findWrapperLinear(wrapperNode);
            if (wrapperLinearNode != null) {
                parseTrackingEvents(wrapperLinearNode);
            }
            parseCompanions(wrapperNode);
            parseExtensions(wrapperNode);
            return false;
        }
    }

    /**
     * Follows the same flow as parseAd, for version 3 documents. It also reads the Linear
     * skipoffset attribute, custom clicks, and icons from both inline and wrapper linear nodes;
     * icons are skipped for a VPAID inline creative.
     */
    public final boolean parseInlineAd(int retryCount, Node rootNode) {

        Node ad = findAd(rootNode);

        Logger.debug("AdNode: {} " + (ad == null ? null : ad.getTextContent()));

        if (ad != null) {
            Logger.debug("Ad element is present");
            if (retryCount == 1) {
                parseAdId(ad);
                Logger.debug("AD ID updated to: {} " + adId);

            }
        } else {
            Logger.warn("Ad element is absent");
            errorCode = 303;
            return false;
        }

        Node wrapperNode = findWrapper(ad);
        if (wrapperNode == null) {
            Logger.debug("This is inline VAST");
            Node inLineNode = findInline(ad);
            Logger.debug("Inline node: {} " + (inLineNode == null ? null : inLineNode.getTextContent()));

            if (inLineNode != null) {
                Logger.debug("This is inline VAST");
                parseImpressions(inLineNode);
                parseErrors(inLineNode);
                parseAdTitle(inLineNode);

                Node linearNode = findLinearNode(inLineNode);
                Logger.debug("Supported linear node: {} " + (linearNode != null ? linearNode.getTextContent() : null));

                if (linearNode != null) {
                    // the duration first: percent offsets are taken from it
                    parseDuration(linearNode);
                    parseTrackingEvents(linearNode);
                    // Runs before parseExtensions, so an extension SkipOffset element replaces
                    // this attribute value.
                    parseSkipOffset(linearNode);
                    parseExtensions(inLineNode);
                    putMediaFile(linearNode);
                    parseAdParameters(linearNode);
                    parseCustomClicks(linearNode);

                    if (isVpaid) {
                        Logger.warn("JS Vpaid present");
                    } else {
                        parseIcons(linearNode);
                        parseClickThrough(linearNode);
                    }
                } else {
                    Logger.warn("No compatible linear node");
                    errorCode = 405;
                }
                parseCompanions(inLineNode);
            } else {
                Logger.warn("Inline Node Absent");
                errorCode = 300;
            }
            return true;
        } else {
            Logger.debug("This is a wrapper");
            // Retrieve VAST from other link
            vastTagUri = getWrapperUri(wrapperNode);
            Logger.debug("VastTagURI: {} " + vastTagUri);
            parseImpressions(wrapperNode);
            parseErrors(wrapperNode);
            Node wrapperLinearNode = findWrapperLinear(wrapperNode);
            if (wrapperLinearNode != null) {
                parseTrackingEvents(wrapperLinearNode);
                // Wrapper icons are read before any inline duration exists, so their percent
                // offsets and durations wait in pendingOffsets.
                parseIcons(wrapperLinearNode);
            }
            parseCompanions(wrapperNode);
            parseExtensions(wrapperNode);
            return false;
        }
    }


    /**
     * Needs duration to be set; whenDurationKnown keeps percent offsets from reaching this method
     * before parseDuration has run.
     */
    public double getDurationMillis() {
        return duration.getMillis();
    }

    /**
     * Turns an offset into milliseconds. A percent is taken of the ad duration, so 25% of 30000 ms
     * gives 7500.0. A clock value uses hours, minutes and seconds from the first three colon- or
     * dot-separated tokens. Blank text, or text with fewer than three parts such as 5, gives 0.0,
     * and a percent that does not parse counts as 0.
     */
    public final Double parseOffsetMillis(String offset) {
        Duration d = Duration.ZERO;
        if (!TextUtils.isBlank(offset)) {
            if (offset.endsWith("%")) {
                double percent = NumberUtils.parseDouble(offset.substring(0, offset.length() - 1), 0.0);
                return getDurationMillis() * percent / 100;
            }
            String[] tokens = offset.split(":|\\.");
            if (tokens.length >= 3) {
                d = Duration.ofHours(NumberUtils.parseLong(tokens[0], 0L))
                        .withMinutes(NumberUtils.parseLong(tokens[1], 0L))
                        .withSeconds(NumberUtils.parseLong(tokens[2], 0L));
            }
        }
        return (double) d.toMillis();
    }

    /**
     * Return the first String value matched by path.
     *
     * @param expression The String expression to match
     * @param document   The DOM document to look for the text in
     * @return the text content of the node identified by the path
     */
    public String selectText(final String expression, final Node document) {
        // Blank text counts as no match, so callers get null for both an absent and an empty
        // element; a value that is returned is trimmed.
        try {
            NodeList nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
            if (nodeList != null && nodeList.getLength() > 0) {
                Logger.debug("First element value: {} " + nodeList.item(0).getTextContent());
                if (TextUtils.isNotBlank(nodeList.item(0).getTextContent())) {
                    return nodeList.item(0).getTextContent().trim();
                }
            }
        } catch (Exception e) {
            Logger.error("Exception: ", e);
        }
        return null;
    }

    /**
     * Builds one AdAction per Icon that has both a non-blank resource and a non-blank program
     * attribute; an icon lacking either is dropped. A StaticResource is preferred, with its type
     * defaulting to image/jpg, and an HTMLResource is the fallback, defaulting to text/html.
     * Offsets and durations go through whenDurationKnown, and each icon carries the adId known at
     * the moment it is parsed.
     */
    public final void parseIcons(Node node) {
        String iconUrl;
        String creativeType;
        try {
            NodeList nodeList = (NodeList) xPath.evaluate("Icons/Icon", node, XPathConstants.NODESET);
            if (nodeList == null || nodeList.getLength() == 0) {
                return;
            }
            for (int i = 0; i < nodeList.getLength(); i++) {
                iconUrl = "";
                creativeType = "";
                Node icon = nodeList.item(i);
                if (icon != null && icon.getAttributes() != null) {
                    Node staticResourceNode = selectNode("StaticResource", icon);
                    if (staticResourceNode != null) {
                        creativeType = staticResourceNode.getAttributes() != null && staticResourceNode.getAttributes().getNamedItem("creativeType") != null
                                ? staticResourceNode.getAttributes().getNamedItem("creativeType").getTextContent() : "image/jpg";
                        iconUrl = staticResourceNode.getTextContent();
                    }

                    if (TextUtils.isBlank(iconUrl)) {
                        Node htmlResourceNode = selectNode("HTMLResource", icon);
                        if (htmlResourceNode != null) {
                            creativeType = htmlResourceNode.getAttributes() != null && htmlResourceNode.getAttributes().getNamedItem("creativeType") != null
                                    ? htmlResourceNode.getAttributes().getNamedItem("creativeType").getTextContent() : "text/html";
                            iconUrl = htmlResourceNode.getTextContent();
                        }
                    }

                    if (!TextUtils.isBlank(iconUrl)) {
                        iconUrl = iconUrl.trim();

                        AdAction adAction = new AdAction();
                        adAction.setCreativeType(creativeType);
                        adAction.setUrl(iconUrl);


                        // Everything below, including adding the icon to the list, happens only
                        // when the program attribute is set.
                        if (icon.getAttributes().getNamedItem("program") != null && TextUtils.isNotBlank(icon.getAttributes().getNamedItem("program").getTextContent())) {
                            String program = icon.getAttributes().getNamedItem("program").getTextContent().trim();
                            adAction.setProgram(program);

                            if (icon.getAttributes().getNamedItem("width") != null && TextUtils.isNotBlank(icon.getAttributes().getNamedItem("width").getTextContent())) {
                                adAction.setWidth(icon.getAttributes().getNamedItem("width").getTextContent().trim());
                            }

                            if (icon.getAttributes().getNamedItem("height") != null && TextUtils.isNotBlank(icon.getAttributes().getNamedItem("height").getTextContent())) {
                                adAction.setHeight(icon.getAttributes().getNamedItem("height").getTextContent().trim());
                            }

                            if (icon.getAttributes().getNamedItem("xPosition") != null && TextUtils.isNotBlank(icon.getAttributes().getNamedItem("xPosition").getTextContent())) {
                                adAction.setXPosition(icon.getAttributes().getNamedItem("xPosition").getTextContent().trim());
                            }

                            if (icon.getAttributes().getNamedItem("yPosition") != null && TextUtils.isNotBlank(icon.getAttributes().getNamedItem("yPosition").getTextContent())) {
                                adAction.setYPosition(icon.getAttributes().getNamedItem("yPosition").getTextContent().trim());
                            }

                            if (icon.getAttributes().getNamedItem("duration") != null) {
                                String duration = icon.getAttributes().getNamedItem("duration").getTextContent();
                                if (TextUtils.isNotBlank(duration)) {
                                    whenDurationKnown(duration.trim(), () -> adAction.setDuration(parseOffsetMillis(duration.trim())));
                                }
                            }

                            if (icon.getAttributes().getNamedItem("offset") != null) {
                                String offset = icon.getAttributes().getNamedItem("offset").getTextContent();
                                if (TextUtils.isNotBlank(offset)) {
                                    whenDurationKnown(offset.trim(), () -> adAction.setOffset(parseOffsetMillis(offset.trim())));
                                }
                            }
                            adAction.setId(adId);

                            Node iconClickNode = selectNode("IconClicks", icon);
                            if (iconClickNode != null) {
                                // Click trackings are collected only when a non-empty
                                // IconClickThrough exists.
                                String iconClick = selectText("IconClickThrough", iconClickNode);
                                if (TextUtils.isNotEmpty(iconClick)) {
                                    adAction.setClickThrough(iconClick.trim());
                                    NodeList clickTrackingNodes = (NodeList) xPath.evaluate("IconClickTracking", iconClickNode, XPathConstants.NODESET);
                                    if (clickTrackingNodes != null && clickTrackingNodes.getLength() > 0) {
                                        List<Tracker> clickTracking = adAction.getClickTrackings();
                                        for (int j = 0; j < clickTrackingNodes.getLength(); j++) {
                                            if (clickTrackingNodes.item(j) != null) {
                                                String clkTracker = clickTrackingNodes.item(j).getTextContent();
                                                if (TextUtils.isNotEmpty(clkTracker)) {
                                                    clickTracking.add(new Tracker(clkTracker.trim()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            NodeList viewTrackingNodes = (NodeList) xPath.evaluate("IconViewTracking", icon, XPathConstants.NODESET);
                            if (viewTrackingNodes != null && viewTrackingNodes.getLength() > 0) {
                                List<Tracker> viewTracking = adAction.getViewTrackings();
                                for (int j = 0; j < viewTrackingNodes.getLength(); j++) {
                                    if (viewTrackingNodes.item(j) != null) {
                                        String viewTracker = viewTrackingNodes.item(j).getTextContent();
                                        if (TextUtils.isNotEmpty(viewTracker)) {
                                            viewTracking.add(new Tracker(viewTracker.trim()));
                                        }
                                    }
                                }
                            }

                            // Earlier icons with the same program, compared ignoring case, are
                            // collected here and removed after the new icon is added, so repeated
                            // icons for one program do not pile up across a chain.
                            List<AdAction> duplicateIcons = new ArrayList<>();
                            for (AdAction action : icons) {
                                if (TextUtils.isNotBlank(adAction.getProgram()) && adAction.getProgram().equalsIgnoreCase(action.getProgram())) {
                                    duplicateIcons.add(action);
                                }
                            }
                            icons.add(adAction);
                            icons.removeAll(duplicateIcons);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error("Exception: ", t);
        }
    }


    /**
     * Return the nodes matched by path.
     *
     * @param expression The String expression to match
     * @param document   The DOM document to look for the node in
     * @return the matched nodes, or null if the expression could not be evaluated
     */
    public NodeList selectNodes(final String expression, final Node document) {
        // Unlike selectNode, this catches only expression errors, so other exceptions reach the
        // caller.
        NodeList nodeList = null;
        try {
            nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        return nodeList;
    }

    public Node findInline(final Node document) {
        return selectNode("InLine", document);
    }

    /**
     * Serves both the Linear skipoffset attribute and the extension SkipOffset element. The lambda
     * writes the field when it runs, which for a percent seen in a wrapper is during a later
     * parseDuration.
     */
    public final void setSkipOffset(String skipOffset) {
        whenDurationKnown(skipOffset, () -> this.skipOffset = parseOffsetMillis(skipOffset));
    }

    /**
     * Runs the setter of an offset now, or, for a percent offset met before the duration is known
     * (a wrapper has none), once parseDuration has read the inline ad's duration.
     */
    private void whenDurationKnown(String offset, Runnable setter) {
        // Only percent offsets need the duration; clock values and blank text run at once, even
        // inside a wrapper.
        if (duration == null && offset != null && offset.endsWith("%")) {
            pendingOffsets.add(setter);
        } else {
            setter.run();
        }
    }

    public boolean parseVast4(int sequence, Node rootNode) {
        errorCode = 102;
        return true;
    }

    public List<VastMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * Picks the first Linear creative, in document order, that has a non-blank video/mp4 or
     * video/x-mp4 media file. Failing that, it picks the first with a JavaScript VPAID file and
     * sets isVpaid. A flash VPAID file only sets isFlashVpaid, and the search goes on. Returns
     * null when nothing qualifies, which the parse methods report as 405. Because the checks run
     * one creative at a time, a VPAID creative listed before an mp4 creative is chosen first.
     */
    public final Node findLinearNode(final Node document) {
        try {
            NodeList linearNodes = (NodeList) xPath.evaluate("Creatives/Creative/Linear", document, XPathConstants.NODESET);
            for (int k = 0; k < linearNodes.getLength(); k++) {
                Node linearNode = linearNodes.item(k);
                String expression = "MediaFiles/MediaFile[@type=\"video/mp4\"]";
                String uri = selectText(expression, linearNode);
                // selectText returns null for a blank URL, so an mp4 entry with empty text does
                // not count and x-mp4 is tried next.
                if (uri == null) {
                    expression = "MediaFiles/MediaFile[@type=\"video/x-mp4\"]";
                    uri = selectText(expression, linearNode);
                }
                if (uri != null) {
                    Logger.debug("Valid linear node: {} " + uri);
                    return linearNode;
                }
                expression = "MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]";
                uri = selectText(expression, linearNode);
                if (uri != null) {
                    Logger.debug("Valid JS vpaid linearNode : {} " + uri);
                    isVpaid = true;

                    return linearNode;
                }
                expression = "MediaFiles/MediaFile[@type=\"application/x-shockwave-flash\" and @apiFramework=\"VPAID\" ]";
                uri = selectText(expression, linearNode);
                if (uri != null) {
                    Logger.debug("Vpaid type application/javascript : {} " + uri);
                    this.isFlashVpaid = true;
                }

            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }

        return null;
    }


    /**
     * Select the right media file to download according to the preferences.
     *
     * @return the first mp4 file, else the last x-mp4 file, else the first media file
     */
    public VastMediaFile getBestMediaFile() {

        VastMediaFile mp4File = null;
        VastMediaFile gifFile = null;

        // Stops at the first mp4 file, while gifFile is overwritten by each x-mp4 file seen before
        // that point, which is why the last one is kept.
        for (VastMediaFile each : mediaFiles) {
            if ("video/mp4".equalsIgnoreCase(each.getType())) {
                mp4File = each;
                break;
            }
            if ("video/x-mp4".equalsIgnoreCase(each.getType())) {
                gifFile = each;
            }
        }

        if (mp4File != null) {
            return mp4File;
        }

        if (gifFile != null) {
            return gifFile;
        }

        return mediaFiles.get(0);
    }

    public Node findVast(final Node document) {
        return selectNode("/VAST", document);
    }

    /**
     * Fills the configured VPAID HTML template for this ad and caches the result in vastHtml;
     * returns an empty string when there is no tag URI or no template. A URL tag is first
     * converted to inline XML by InlineConverter, and the URL itself is used when conversion
     * throws. IS_TAG_A_URL tells the template which of the two it received, inline XML has its
     * newlines removed, and missing analytics data and key become {} and an empty string.
     */
    public String buildVpaidTag() {
        if (!StringUtils.isSet(this.vastTagUri)) {
            return "";
        }
        String template = AppConfig.vpaidTemplate;
        if (!StringUtils.isSet(template)) {
            return "";
        }
        String temp = this.vastTagUri;
        try {
            if (temp.startsWith("http")) {
                InlineConverter converter = new InlineConverter();
                converter.convert(this);
                temp = converter.getResult();
            }
        } catch (Throwable e) {
            Logger.error("VPAID Wrapper to inline failed,use wrapper now ", e);
        }

        // Checked after conversion, so a successfully converted tag counts as inline XML.
        boolean tagIsUrl = temp.startsWith("http");
        // The session-id macro gets a freshly generated UUID, or an empty string when none is
        // returned.
        if (temp.contains("[TELLALIN_SESSION_ID]")) {
            UUID uuid = SessionManager.generateUuid();
            temp = temp.replaceAll("\\[TELLALIN_SESSION_ID\\]", (uuid != null ? uuid.toString() : ""));
        }
        // Macros and values are paired by position, so both arrays must keep the same length and
        // order.
        String[] macros = new String[]{"{{IS_TAG_A_URL}}", "{{VAST_TAG}}", "{{MOAT_DATA}}", "{{MOAT_PARTNER_CODE}}"};
        String[] values = new String[]{
                tagIsUrl ? "true" : "false",
                !tagIsUrl ? temp.replaceAll("\n", "") : temp,
                StringUtils.isSet(analyticsData) ? analyticsData : "{}",
                StringUtils.isSet(analyticsKey) ? analyticsKey : ""
        };
        vastHtml = TextUtils.replaceAll(template, macros, values);
        return vastHtml;
    }

    /**
     * Returns the trimmed VASTAdTagURI text, or null when it is missing or blank.
     */
    public String getWrapperUri(Node node) {
        return selectText("VASTAdTagURI", node);
    }

    /**
     * Reads the version attribute of the VAST element into vastVersion. When NumberUtils.isNumeric
     * accepts the text, it returns the first character as a number, so an accepted 3.0 gives 3.
     * Otherwise, or if parsing throws, it returns 0, which load reports as 102.
     */
    public int parseVersion(final Node node) {
        vastVersion = selectText("@version", node);
        try {
            if (NumberUtils.isNumeric(vastVersion)) {
                return Integer.parseInt(String.valueOf(vastVersion.charAt(0)));
            }
        } catch (Throwable throwable) {
            Logger.exception(throwable);
        }

        return 0;
    }

    /**
     * True only when the extension's replay element added at least one tracker.
     */
    public boolean hasVideoReplay() {
        return trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getName()) != null && trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getName()).size() > 0;
    }

    /**
     * Only the first Linear creative of a wrapper contributes tracking events and icons.
     */
    public Node findWrapperLinear(Node node) {
        return selectNode("Creatives/Creative/Linear[1]", node);
    }


    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Copies one MediaFile node, taking its text as the url as is, plus its attributes. Every node
     * must carry a type attribute, which putMediaFile ensures by selecting nodes by type. Other
     * missing attributes keep empty strings, while scalable and maintainAspectRatio stay null when
     * absent, so absent and false remain distinct.
     */
    public static class VastMediaFile implements Serializable {

        public String url = "";

        public String delivery = "";

        public String type = "";

        public String bitrate = "";

        public String width = "";

        public String height = "";

        public String apiFramework = "";

        public Boolean scalable;

        public Boolean maintainAspectRatio;

        public VastMediaFile(final Node node) {
            this.url = node.getTextContent();
            NamedNodeMap attrs = node.getAttributes();
            if (attrs.getNamedItem("delivery") != null) {
                this.delivery = attrs.getNamedItem("delivery").getTextContent();
            }
            this.type = attrs.getNamedItem("type").getTextContent();
            if (attrs.getNamedItem("bitrate") != null) {
                this.bitrate = attrs.getNamedItem("bitrate").getTextContent();
            }
            if (attrs.getNamedItem("apiFramework") != null) {
                this.apiFramework = attrs.getNamedItem("apiFramework").getTextContent();
            }
            if (attrs.getNamedItem("width") != null) {
                this.width = attrs.getNamedItem("width").getTextContent();
            }
            if (attrs.getNamedItem("height") != null) {
                this.height = attrs.getNamedItem("height").getTextContent();
            }
            if (attrs.getNamedItem("scalable") != null) {
                this.scalable = Boolean.parseBoolean(attrs.getNamedItem("scalable").getTextContent());
            }
            if (attrs.getNamedItem("maintainAspectRatio") != null) {
                this.maintainAspectRatio = Boolean.parseBoolean(attrs.getNamedItem("maintainAspectRatio").getTextContent());
            }
        }

        public String getUrl() {
            return this.url;
        }

        public String getDelivery() {
            return delivery;
        }

        public String getType() {
            return type;
        }

        public String getBitrate() {
            return bitrate;
        }

        public String getApiFramework() {
            return apiFramework;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public Boolean getScalable() {
            return scalable;
        }

        public Boolean getMaintainAspectRatio() {
            return maintainAspectRatio;
        }

    }

    /**
     * Builds a companion from a Companion node using the parent ad's xPath and selectText, so the
     * parent must already be loaded. Sizes listed in AD_ATTRIBUTES default to 0 when missing or
     * unparsable. The resource is a StaticResource with its creativeType, else an HTMLResource,
     * else the HtmlResource spelling; only the first CompanionClickTracking is kept.
     */
    public static class VastCompanion implements Serializable, Comparable<VastCompanion> {

        public String id;

        public int width;

        public int height;

        public int expandedWidth;

        public int expandedHeight;

        public String companionClickThrough;

        public List<Tracker> clickTrackings;

        public String staticResource;

        public String htmlResource;

        public String creativeType;

        public String altText;

        public Map<String, List<Tracker>> trackers = new HashMap<>();

        public VastCompanion(final Node node, VastAd vastAd) {
            clickTrackings = new ArrayList<>();
            NamedNodeMap nodeMap = node.getAttributes();
            Node attr;
            for (Object name : VastAd.getAdAttributes()) {
                attr = nodeMap.getNamedItem((String) name);
                Logger.debug("Attribute Value: {} " + (attr == null ? null : attr.getTextContent()));
                if (attr != null) {
                    // getNamedItem already matched the exact attribute name, so the
                    // case-insensitive compare only routes each value to its field; sequence has
                    // no branch and is dropped.
                    if ("id".equalsIgnoreCase(((Attr) attr).getName())) {
                        id = attr.getNodeValue();
                    } else if ("width".equalsIgnoreCase(((Attr) attr).getName())) {
                        width = NumberUtils.parseInt(attr.getTextContent(), 0);
                    } else if ("height".equalsIgnoreCase(((Attr) attr).getName())) {
                        height = NumberUtils.parseInt(attr.getTextContent(), 0);
                    } else if ("expandedWidth".equalsIgnoreCase(((Attr) attr).getName())) {
                        expandedWidth = NumberUtils.parseInt(attr.getTextContent(), 0);
                    } else if ("expandedHeight".equalsIgnoreCase(((Attr) attr).getName())) {
                        expandedHeight = NumberUtils.parseInt(attr.getTextContent(), 0);
                    }
                }
            }
            try {
                Node staticNode = (Node) vastAd.xPath.evaluate("StaticResource", node, XPathConstants.NODE);
                if (staticNode != null) {
                    this.staticResource = staticNode.getTextContent();
                    if (staticNode.getAttributes() != null && staticNode.getAttributes().getNamedItem("creativeType") != null) {
                        creativeType = staticNode.getAttributes().getNamedItem("creativeType").getTextContent();
                    }
                } else {
                    Node htmlNode = (Node) vastAd.xPath.evaluate("HTMLResource", node, XPathConstants.NODE);
                    if (htmlNode != null) {
                        this.htmlResource = htmlNode.getTextContent();
                    } else {
                        htmlNode = (Node) vastAd.xPath.evaluate("HtmlResource", node, XPathConstants.NODE);
                        if (htmlNode != null) {
                            this.htmlResource = htmlNode.getTextContent();
                        }
                    }
                }
            } catch (XPathExpressionException e) {
                Logger.exception(e);
            }

            String altText = vastAd.selectText("AltText", node);
            if (altText != null) {
                this.altText = altText;
            }
            try {
                NodeList nodeList = (NodeList) vastAd.xPath.evaluate("TrackingEvents/Tracking", node, XPathConstants.NODESET);
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node item = nodeList.item(i);
                    // Every companion Tracking node must carry an event attribute.
                    String event = item.getAttributes().getNamedItem("event").getTextContent();
                    if (trackers.get(event) == null) {
                        trackers.put(event, new ArrayList<>());
                    }
                    trackers.get(event).add(new Tracker(item.getTextContent()));
                }
            } catch (XPathExpressionException e) {
                Logger.exception(e);
            }
            String temp = vastAd.selectText("CompanionClickThrough", node);
            if (temp != null) {
                this.companionClickThrough = temp;
            }
            // selectText returns only the first match, so any further CompanionClickTracking
            // elements are not added.
            temp = vastAd.selectText("CompanionClickTracking", node);
            if (temp != null) {
                clickTrackings.add(new Tracker(temp));
            }
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getStaticResource() {
            return staticResource;
        }

        public String getHtmlResource() {
            return htmlResource;
        }

        public String getCompanionClickThrough() {
            return this.companionClickThrough;
        }

        public List<Tracker> getClickTrackings() {
            return this.clickTrackings;
        }

        public Map<String, List<Tracker>> getTrackers() {
            return trackers;
        }

        public String getCreativeType() {
            return creativeType;
        }

        /**
         * Orders companions by their integer aspect ratio, the larger side divided by the smaller,
         * and treats any zero dimension as equal. A 300x250 companion gives 1 and a 728x90
         * companion gives 8, so comparing them returns -7. Integer division makes 300x250 and
         * 320x320 compare equal, since both give 1.
         */
        @Override
        public int compareTo(VastCompanion vastCompanion) {
            if (this.getHeight() == 0 || this.getWidth() == 0 || vastCompanion.getHeight() == 0 || vastCompanion.getWidth() == 0) {
                return 0;
            }
            int firstProportion = this.getWidth() > this.getHeight() ? this.getWidth() / this.getHeight() : this.getHeight() / this.getWidth();
            int secondProportion = vastCompanion.getWidth() > vastCompanion.getHeight() ? vastCompanion.getWidth() / vastCompanion.getHeight() : vastCompanion.getHeight() / vastCompanion.getWidth();
            return firstProportion - secondProportion;
        }
    }

    /**
     * Built from a card node under the custom extension; every card node must carry id, duration
     * and offset attributes. Duration and offset go through toDuration, so plain digits are
     * milliseconds and h:m:s text is a clock value. creativeType becomes image only when the
     * StaticResource has a creativeType attribute, becomes html for an HTMLResource, and stays
     * empty otherwise. Tracking entries without an event attribute are grouped under the empty
     * key.
     */
    public static class VastCard implements Serializable {
        public String id;
        public Duration duration;
        public Duration offset;
        public String url = "";
        public String creativeType = "";
        public List<Tracker> clickTracking = new ArrayList<>();
        public String clickThrough = "";
        public List<Tracker> viewTracking = new ArrayList<>();
        public String customData = "";
        public HashMap<String, List<Tracker>> trackers = new HashMap<>();

        public VastCard(Node node, VastAd vastAd) {
            NamedNodeMap nodeMap = node.getAttributes();

            this.id = nodeMap.getNamedItem("id").getNodeValue();
            this.duration = toDuration(nodeMap.getNamedItem("duration").getNodeValue());
            this.offset = toDuration(nodeMap.getNamedItem("offset").getNodeValue());

            Node staticNode = vastAd.selectNode("StaticResource", node);
            if (staticNode != null) {
                this.url = staticNode.getTextContent();
                if (staticNode.getAttributes().getNamedItem("creativeType") != null) {
                    this.creativeType = "image";
                }
            } else {
                Node htmlNode = vastAd.selectNode("HTMLResource", node);
                if (htmlNode != null) {
                    this.url = htmlNode.getTextContent();
                    this.creativeType = "html";
                }
            }

            Node cardClickNode = vastAd.selectNode("CardClicks", node);
            if (cardClickNode != null) {
                Node temp = vastAd.selectNode("CardClickThrough", cardClickNode);
                if (temp != null) {
                    this.clickThrough = temp.getTextContent();
                }

                NodeList nodeList = vastAd.selectNodes("CardClickTracking", cardClickNode);
                if (nodeList != null) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        this.clickTracking.add(new Tracker(nodeList.item(i).getTextContent()));
                    }
                }
            }

            NodeList nodeList = vastAd.selectNodes("CardViewTracking", node);
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    this.viewTracking.add(new Tracker(nodeList.item(i).getTextContent()));
                }
            }

            Node temp = vastAd.selectNode("CustomData", node);
            if (temp != null) {
                this.customData = temp.getTextContent();
            }

            NodeList trackingNodes = vastAd.selectNodes("TrackingEvents/Tracking", node);
            if (trackingNodes != null) {
                for (int i = 0; i < trackingNodes.getLength(); i++) {
                    String uri = trackingNodes.item(i).getTextContent();
                    NamedNodeMap attr = trackingNodes.item(i).getAttributes();
                    String event = "";
                    if (attr.getNamedItem("event") != null) {
                        event = attr.getNamedItem("event").getTextContent();
                    }

                    // This local list shadows the field of the same name and is that field's entry
                    // for the event.
                    List<Tracker> trackers = this.trackers.get(event);
                    if (trackers == null) {
                        this.trackers.put(event, new ArrayList<>(Collections.singletonList(new Tracker(uri))));
                    } else {
                        trackers.add(new Tracker(uri));
                    }
                }
            }
        }

        public String getId() {
            return id;
        }

        public Duration getDuration() {
            return duration;
        }

        public String getUrl() {
            return url;
        }

        public String getCreativeType() {
            return creativeType;
        }

        public List<Tracker> getClickTracking() {
            return clickTracking;
        }

        public String getClickThrough() {
            return clickThrough;
        }

        public List<Tracker> getViewTracking() {
            return viewTracking;
        }

        public String getCustomData() {
            return customData;
        }

        public HashMap<String, List<Tracker>> getTrackers() {
            return trackers;
        }

        @Override
        public String toString() {
            return "Card{" +
                    "id='" + id + '\'' +
                    ", duration=" + duration +
                    ", offset=" + offset +
                    ", url='" + url + '\'' +
                    ", creativeType='" + creativeType + '\'' +
                    ", clickTracking=" + clickTracking +
                    ", clickThrough='" + clickThrough + '\'' +
                    ", viewTracking=" + viewTracking +
                    ", customData='" + customData + '\'' +
                    ", trackers=" + trackers +
                    '}';
        }
    }
}
