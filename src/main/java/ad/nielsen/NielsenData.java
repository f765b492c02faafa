/*
 * Holds six string settings in private fields, each with a plain getter and setter and no checks,
 * so every value is null until set. Because it is Serializable, it can be serialized along with
 * the Ad that references it.
 */
package ad.nielsen;

import java.io.Serializable;

/**
 * The Nielsen measurement settings of an ad: key, url, ci, ca, creative and placement ids.
 */
public class NielsenData implements Serializable {
    private String key;
    private String url;
    private String ci;
    private String ca;
    private String creativeId;
    private String placementId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCi() {
        return ci;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public String getCa() {
        return ca;
    }

    public void setCa(String ca) {
        this.ca = ca;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
