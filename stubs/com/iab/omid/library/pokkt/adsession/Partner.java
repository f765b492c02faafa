package com.iab.omid.library.pokkt.adsession;

/**
 * Stand-in for the Open Measurement SDK's Partner (not served by any registry): the name and
 * version of the integration that measures its ads.
 */
public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.trim().isEmpty() || version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Partner name and version must not be empty");
        }
        return new Partner(name, version);
    }
}
