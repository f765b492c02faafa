/*
 * Holds one overlay action as plain fields written through setters and read through getters. Every
 * text field starts as "", so its getter returns null only after a setter stores null; duration
 * and offset stay null until set, which keeps an unset timing apart from zero. The two tracker
 * lists are final and handed out as they are, so callers fill them by adding to the returned list.
 * The object is serializable, but the web view is transient and comes back null after
 * deserialization.
 */
package app.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.vast.Tracker;
import webview.ActionWebView;

/**
 * An action shown over the ad: a VAST icon or an extra action of a campaign, with its creative, place,
 * timing, click-through and trackers.
 */
public class AdAction implements Serializable {
    private String action = "";
    private String icon = "";
    private String offerId = "";
    private String id = "";
    private String content = "";
    private String type = "";
    private String program = "";
    private String width = "";
    private String height = "";
    private String positionX = "";
    private String positionY = "";
    private Double duration;
    private Double offset;
    private String clickUrl = "";
    private final List<Tracker> clickTrackings = new ArrayList<>();
    private final List<Tracker> viewTrackings = new ArrayList<>();
    /**
     * The web view that shows the action while the ad plays.
     */
    private transient ActionWebView webView;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    /**
     * setUrl writes the content field, which getContent reads back; the class has no separate url
     * field.
     */
    public void setUrl(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    /**
     * Writes the type field, which getType reads back.
     */
    public void setCreativeType(String type) {
        this.type = type;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getPositionX() {
        return positionX;
    }

    /**
     * setXPosition and setYPosition fill positionX and positionY, kept as text in the same way as
     * the width and height.
     */
    public void setXPosition(String positionX) {
        this.positionX = positionX;
    }

    public String getPositionY() {
        return positionY;
    }

    public void setYPosition(String positionY) {
        this.positionY = positionY;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public Double getOffset() {
        return offset;
    }

    public void setOffset(Double offset) {
        this.offset = offset;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * Stores the value that getClickUrl returns.
     */
    public void setClickThrough(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public List<Tracker> getClickTrackings() {
        return clickTrackings;
    }

    /**
     * Returns the same list object as getClickTrackings, not a copy.
     */
    public List<Tracker> getClickTrackers() {
        return getClickTrackings();
    }

    public List<Tracker> getViewTrackings() {
        return viewTrackings;
    }

    public ActionWebView getWebView() {
        return webView;
    }

    public void setWebView(ActionWebView webView) {
        this.webView = webView;
    }
}
