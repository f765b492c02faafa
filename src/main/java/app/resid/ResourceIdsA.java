package app.resid;

/**
 * A compile-time constant, so referencing code inlines the value itself.
 */
public final class ResourceIdsA {

    // Android resource id.
    public static final int ID = 0x7f040131;

}
