/*
 * convert first turns the VastAd's own tracker map into {event, url, offset} rows, then walks the
 * chain one document at a time, fetching tags that start with "http" and parsing any other tag as
 * XML. Each wrapper adds its rows to the same list through readTrackers, and the first inline ad
 * gets every row it lacks through writeTrackers before the document is serialized into result. All
 * XPath lookups go through node and nodes, using one XPath object per converter. Any failure ends
 * as an AdException and leaves result as it was.
 */
package app.vast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ad.error.AdException;
import app.helper.QueryUtils;
import network.ResponseHandler;

/**
 * Turns the VAST chain of a loaded VastAd into one inline VAST document: it follows wrappers from
 * the ad's tag to the inline ad and writes into that ad the trackers of the wrappers (those the
 * VastAd gathered while loading and those met here), so a player given only the result fires the
 * trackers of the whole chain.
 */
public class InlineConverter {
    /**
     * The loop runs MAX_WRAPPERS + 1 times, so five wrappers are followed and the inline ad may be
     * the sixth document.
     */
    private static final int MAX_WRAPPERS = 5;
    private static final String IMPRESSION = "Impression";
    private static final String ERROR = "Error";
    private static final String CLICK_TRACKING = "ClickTracking";
    private static final String CUSTOM_CLICK = "CustomClick";

    private final XPath xPath = VastAd.XPATH_FACTORY.newXPath();
    /**
     * Set only when an inline ad is reached.
     */
    private String result = "";

    /**
     * @throws AdException when a document of the chain cannot be fetched or is not a VAST ad, or
     *                     the chain has too many wrappers
     */
    public void convert(VastAd vastAd) throws AdException {
        // {event, url, offset ("hh:mm:ss.mmm" or null)}
        List<String[]> trackers = new ArrayList<>();
        // Map keys become the event names written back; a tracker whose offset is null or
        // NO_OFFSET gets null instead of a time.
        for (Map.Entry<String, List<Tracker>> entry : vastAd.trackers.entrySet()) {
            for (Tracker tracker : entry.getValue()) {
                if (tracker != null && TextUtils.isNotBlank(tracker.getUrl())) {
                    Double offset = tracker.getOffset();
                    // The offset is written as clock text, so 15000.0 ms becomes "00:00:15.000".
                    trackers.add(new String[]{entry.getKey(), tracker.getUrl().trim(),
                            offset == null || offset == Tracker.NO_OFFSET ? null : formatOffset(offset)});
                }
            }
        }
        String tag = vastAd.vastTagUri;
        try {
            for (int i = 0; i <= MAX_WRAPPERS; i++) {
                // The first tag may be a URL or the VAST XML itself; later tags come from the
                // VASTAdTagURI text.
                String xml = tag.startsWith("http") ? QueryUtils.fetch(tag, "", new ResponseHandler()) : tag;
                Document document = VastAd.DOCUMENT_BUILDER_FACTORY.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes(Encoding.CHARSET)));
                // Only the first Ad of each document is followed; any others are ignored.
                Node ad = node("/VAST/Ad[1]", document);
                if (ad == null) {
                    throw new AdException("Not a VAST ad: " + tag);
                }
                Node wrapper = node("Wrapper", ad);
                if (wrapper == null) {
                    Node inline = node("InLine", ad);
                    if (inline == null) {
                        throw new AdException("VAST ad is neither wrapper nor inline: " + tag);
                    }
                    writeTrackers(document, inline, trackers);
                    result = VastAd.nodeToString(document);
                    return;
                }
                // Wrapper rows go after the VastAd rows, outer wrappers first, which is the order
                // writeTrackers adds them in.
                readTrackers(wrapper, trackers);
                Node uri = node("VASTAdTagURI", wrapper);
                // A missing or blank VASTAdTagURI ends the chain with an error instead of a
                // request for an empty tag.
                tag = uri == null ? "" : uri.getTextContent().trim();
                if (tag.isEmpty()) {
                    throw new AdException("VAST wrapper without VASTAdTagURI");
                }
            }
        } catch (AdException e) {
            // AdException passes through unchanged, while fetch, parse and XPath errors below are
            // wrapped, so callers only ever see AdException.
            throw e;
        } catch (Exception e) {
            throw new AdException("VAST wrapper to inline failed: " + e);
        }
        // Reached only after six documents that were all wrappers.
        throw new AdException("Too many VAST wrappers");
    }

    /**
     * @return the inline VAST document made by convert, or "" before it
     */
    public String getResult() {
        return result;
    }

    /**
     * The relative paths read only direct children of the given node for Impression and Error, and
     * every Linear of every Creative for the rest; a Tracking without an offset attribute gets
     * null, because getAttribute returns "" for a missing attribute.
     */
    private void readTrackers(Node wrapper, List<String[]> trackers) throws Exception {
        for (Node item : nodes(IMPRESSION, wrapper)) {
            trackers.add(new String[]{IMPRESSION, item.getTextContent().trim(), null});
        }
        for (Node item : nodes(ERROR, wrapper)) {
            trackers.add(new String[]{ERROR, item.getTextContent().trim(), null});
        }
        for (Node item : nodes("Creatives/Creative/Linear/TrackingEvents/Tracking", wrapper)) {
            Element tracking = (Element) item;
            String offset = tracking.getAttribute("offset");
            trackers.add(new String[]{tracking.getAttribute("event"), item.getTextContent().trim(), offset.isEmpty() ? null : offset});
        }
        for (Node item : nodes("Creatives/Creative/Linear/VideoClicks/ClickTracking", wrapper)) {
            trackers.add(new String[]{CLICK_TRACKING, item.getTextContent().trim(), null});
        }
        for (Node item : nodes("Creatives/Creative/Linear/VideoClicks/CustomClick", wrapper)) {
            trackers.add(new String[]{CUSTOM_CLICK, item.getTextContent().trim(), null});
        }
    }

    /**
     * Adds each tracker that the inline ad does not already have (same event, same url).
     */
    private void writeTrackers(Document document, Node inline, List<String[]> trackers) throws Exception {
        // Keys are "event url", seeded from the inline ad's own trackers, so nothing it already
        // has is added twice.
        Set<String> present = new HashSet<>();
        List<String[]> inlineTrackers = new ArrayList<>();
        readTrackers(inline, inlineTrackers);
        for (String[] tracker : inlineTrackers) {
            present.add(tracker[0] + " " + tracker[1]);
        }
        Node creatives = node("Creatives", inline);
        // Event and click rows go only into the first Linear; Impression and Error rows do not
        // need one.
        Node linear = node("Creatives/Creative/Linear[1]", inline);
        for (String[] tracker : trackers) {
            // present.add also returns false for a row repeated within the list itself, so two
            // wrappers with the same impression url add a single element; rows with an empty url
            // are dropped.
            if (tracker[1].isEmpty() || !present.add(tracker[0] + " " + tracker[1])) {
                continue;
            }
            Element element;
            if (IMPRESSION.equals(tracker[0]) || ERROR.equals(tracker[0])) {
                element = document.createElement(tracker[0]);
                // New Impression and Error elements go just before Creatives, in row order; with
                // no Creatives the reference is null and DOM appends them at the end of InLine.
                inline.insertBefore(element, creatives);
            } else if (linear == null) {
                // With no Linear, event and click rows are dropped.
                continue;
            } else if (CLICK_TRACKING.equals(tracker[0]) || CUSTOM_CLICK.equals(tracker[0])) {
                element = document.createElement(tracker[0]);
                // A missing VideoClicks or TrackingEvents is made at the end of the Linear by
                // child.
                child(document, linear, "VideoClicks").appendChild(element);
            } else {
                element = document.createElement("Tracking");
                element.setAttribute("event", tracker[0]);
                // Only rows that carried a time get an offset attribute.
                if (tracker[2] != null) {
                    element.setAttribute("offset", tracker[2]);
                }
                child(document, linear, "TrackingEvents").appendChild(element);
            }
            element.appendChild(document.createTextNode(tracker[1]));
        }
    }

    /**
     * Find-or-create: returns the first child matching the name, or else appends a new empty
     * element with that name.
     */
    private Node child(Document document, Node parent, String name) throws Exception {
        Node child = node(name, parent);
        if (child == null) {
            child = parent.appendChild(document.createElement(name));
        }
        return child;
    }

    /**
     * Returns the first match in document order, or null when nothing matches.
     */
    private Node node(String expression, Node context) throws Exception {
        return (Node) xPath.evaluate(expression, context, XPathConstants.NODE);
    }

    private List<Node> nodes(String expression, Node context) throws Exception {
        NodeList nodeList = (NodeList) xPath.evaluate(expression, context, XPathConstants.NODESET);
        List<Node> list = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            list.add(nodeList.item(i));
        }
        return list;
    }

    /**
     * Rounds to whole milliseconds first, so 83500.4 gives "00:01:23.500"; hours do not wrap, so
     * 100 h prints as "100:00:00.000".
     */
    private static String formatOffset(double millis) {
        long ms = Math.round(millis);
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
