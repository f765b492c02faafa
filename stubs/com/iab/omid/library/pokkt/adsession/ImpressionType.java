/*
 * Only BEGIN_TO_RENDER here; the Open Measurement SDK also defines others, such as LOADED,
 * ONE_PIXEL and VIEWABLE.
 */
package com.iab.omid.library.pokkt.adsession;

/**
 * Stand-in for the Open Measurement SDK's ImpressionType (not served by any registry): the rule
 * by which the impression is counted.
 */
public enum ImpressionType {
    BEGIN_TO_RENDER
}
