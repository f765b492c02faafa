/*
 * Records each rewarded-ad listener callback as a short string appended to its own list, so a test
 * can compare the exact order of events. Caching results are ignored and never appear in the list.
 */
package com.tellalin.sdk;

import java.util.ArrayList;

import manager.AdManager;

/**
 * A listener for tests that writes down what the app hears of a shown ad, in order.
 */
public class EventRecorder extends ArrayList<String> implements AdManager.RewardedAdListener {
    public void adCachingResult(String screenId, boolean status, double reward, String errMsg) {
    }

    public void adDisplayedResult(String screenId, boolean status, String errMsg) {
        add("displayed " + status);
    }

    public void adClicked(String screenId) {
        add("clicked");
    }

    public void adGratified(String screenId, double amount) {
        add("gratified " + amount);
    }

    public void adClosed(String screenId, boolean completed) {
        add("closed " + completed);
    }
}
