package com.iab.omid.library.pokkt.adsession;

/**
 * Stand-in for the Open Measurement SDK's AdSessionConfiguration (not served by any registry):
 * the creative and impression types of a session and who reports its impression and media
 * events.
 */
public final class AdSessionConfiguration {
    private final Owner impressionOwner;
    private final Owner mediaEventsOwner;

    private AdSessionConfiguration(Owner impressionOwner, Owner mediaEventsOwner) {
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
            ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner,
            boolean isolateVerificationScripts) {
        if (creativeType == null || impressionType == null || impressionOwner == null) {
            throw new IllegalArgumentException("Creative type, impression type and impression owner are required");
        }
        // Both types and the isolate flag are dropped here, whereas the OM SDK's configuration
        // keeps all three.
        return new AdSessionConfiguration(impressionOwner, mediaEventsOwner);
    }

    public boolean isNativeImpressionOwner() {
        return impressionOwner == Owner.NATIVE;
    }

    public boolean isNativeMediaEventsOwner() {
        return mediaEventsOwner == Owner.NATIVE;
    }
}
