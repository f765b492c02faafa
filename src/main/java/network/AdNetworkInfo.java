package network;

import java.io.Serializable;

/**
 * The ad network that serves a screen; the in-house network's responses follow the SDK's own
 * rules (offer ids, form types).
 */
public class AdNetworkInfo implements Serializable {
    private final String name;
    private final boolean inHouse;

    public AdNetworkInfo(String name, boolean inHouse) {
        this.name = name;
        this.inHouse = inHouse;
    }

    public String getName() {
        return name;
    }

    public boolean isInHouseNetwork() {
        return inHouse;
    }
}
