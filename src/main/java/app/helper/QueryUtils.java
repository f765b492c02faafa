/*
 * fetch opens a GET connection with fixed timeouts, lets a ResponseHandler read it, and always
 * disconnects afterwards. encodeValue and appendParam build the query strings that callers pass as
 * params.
 */
package app.helper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ad.error.AdException;
import network.ResponseHandler;

/**
 * HTTP GET requests of the SDK and the encoding of their query values.
 */
public final class QueryUtils {
    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private QueryUtils() {
    }

    /**
     * Requests url followed by params (a query string, may be empty) and returns the body that
     * the handler reads. The url and params are recorded in TestConfig.
     *
     * @throws AdException when the request fails or the server answers with an error status
     */
    public static String fetch(String url, String params, ResponseHandler handler) throws AdException {
        // Recorded before the request is made, so a failed request is recorded too.
        TestConfig.lastRequestUrl = url;
        TestConfig.lastRequestParams = params;
        HttpURLConnection connection = null;
        try {
            // params is appended as it is, so it must carry its own separator such as "?" or "&";
            // null fetches the bare url.
            connection = (HttpURLConnection) new URL(params == null ? url : url + params).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            // The connection is disconnected in finally as soon as this returns, so the handler
            // must read everything it needs before returning.
            return handler.handleResponse(connection);
        } catch (IOException | RuntimeException e) {
            // Only IOException and RuntimeException are wrapped; the message holds the url and the
            // cause's toString, not the cause object.
            throw new AdException("Request failed: " + url + " " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * URL-encodes a query value as UTF-8; null gives "".
     */
    public static String encodeValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Spaces become "+" and reserved characters become percent escapes; for example "a
            // b&c" gives "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Appends a query parameter: its prefix (such as "&name=") and its encoded value.
     */
    public static void appendParam(StringBuilder builder, String prefix, String value) {
        // The prefix is appended unencoded, so it must already be valid query text.
        builder.append(prefix).append(encodeValue(value));
    }
}
