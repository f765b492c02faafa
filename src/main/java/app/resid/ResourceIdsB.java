package app.resid;

/**
 * A compile-time constant; callers compile in the value rather than reading it.
 */
public final class ResourceIdsB {

    // Android resource id.
    public static final int ID = 0x7f100329;

}
