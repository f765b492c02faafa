package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google's mediation API (not served by any registry): the reward a user earned, its
 * type and amount.
 */
public interface RewardItem {
    String getType();

    int getAmount();
}
