package com.iab.omid.library.pokkt.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Open Measurement SDK's AdSession (not served by any registry): one measured
 * ad, with its main view and the views that may lie over it. Events may only be sent between
 * start() and finish().
 */
public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<View> friendlyObstructions = new ArrayList<>();
    private View adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.pokkt.Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View adView) {
        if (finished) {
            return;
        }
        this.adView = adView;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished) {
            return;
        }
        if (view == null || purpose == null) {
            throw new IllegalArgumentException("Friendly obstruction view and purpose are required");
        }
        if (!friendlyObstructions.contains(view)) {
            friendlyObstructions.add(view);
        }
    }

    /**
     * In this stub start only sets a flag, whereas in the OM SDK it also begins measuring the
     * registered ad view.
     */
    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
        adView = null;
        friendlyObstructions.clear();
    }

    public AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Throws unless the session has started and not yet finished.
     */
    public void checkRunning() {
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
