/*
 * Names which of the shown ad's three views is active.
 */
package constants;

/**
 * The parts of a shown ad that the ad activity switches between.
 */
public enum AdType {
    AD_TYPE_START_CARD,
    AD_TYPE_TELLALIN,
    AD_TYPE_END_CARD
}
