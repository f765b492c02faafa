package verification;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Open Measurement verification vendor: its key, verification script URL and parameters.
 */
public class OmidVendor implements Serializable {
    private String vendorKey = "";
    private String javascriptResourceUrl = "";
    private String verificationParameters = "";

    /**
     * From an entry of the ad response's "omid_vendors".
     */
    public OmidVendor(JSONObject vendor) {
        vendorKey = vendor.optString("vendorKey", "").trim();
        javascriptResourceUrl = vendor.optString("javascriptResourceUrl", "").trim();
        verificationParameters = vendor.optString("verificationParameters", "");
    }

    /**
     * From a native ad's OMID event tracker: the script url and the tracker's "ext" object.
     */
    public OmidVendor(String url, JSONObject ext) {
        javascriptResourceUrl = url == null ? "" : url.trim();
        vendorKey = ext.optString("vendorKey", "").trim();
        verificationParameters = ext.optString("verification_parameters", "");
    }

    /**
     * From a VAST Verification element (vendor attribute, JavaScriptResource,
     * VerificationParameters).
     */
    public OmidVendor(Node verification) {
        Element element = (Element) verification;
        vendorKey = element.getAttribute("vendor").trim();
        javascriptResourceUrl = childText(element, "JavaScriptResource").trim();
        verificationParameters = childText(element, "VerificationParameters").trim();
    }

    private static String childText(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public String getJavascriptResourceUrl() {
        return javascriptResourceUrl;
    }

    public String getVerificationParameters() {
        return verificationParameters;
    }
}
