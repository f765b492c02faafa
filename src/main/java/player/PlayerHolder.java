package player;

import listener.VideoSessionListener;

/**
 * Holds the player session that an extension registers, if any.
 */
public final class PlayerHolder {
    public static VideoSessionListener sessionListener;
}
