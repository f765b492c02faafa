/*
 * Mutable static test settings for a placement id, API URLs, last-request slots and two permission
 * request codes; adNetworksUrl is fixed from apiBaseUrl at class load.
 */
package app.helper;

public class TestConfig {
    public static String testPlacementId = "testplay";
    public static String apiBaseUrl = "https://api.example/api/";
    public static String adNetworksUrl = apiBaseUrl + "AdNetworksV3?";
    public static String lastRequestUrl = "";
    public static String lastRequestParams = "";
    public static int capturePermissionRequestCode = 1013;
    public static int locationPermissionRequestCode = 1014;
}
