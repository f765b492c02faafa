/*
 * Pairs each failure reason with fixed text. Because toString returns that text, string
 * concatenation and logging show the message, while name() still gives the constant's name.
 */
package app.constants;

/**
 * Failure reasons reported to the app; toString gives the text that is sent on.
 */
public enum ErrorCode {
    ERROR_NO_CAMPAIGN("No Campaign Available !"),
    ERROR_INVALID_DATA("Invalid Data !"),
    ERROR_INVALID_OFFER("Invalid Offer !"),
    ERROR_INVALID_CAMPAIGN_NATIVE("Campaign not supported for native !"),
    ERROR_INVALID_CAMPAIGN_360("360 Campaign not supported !"),
    ERROR_CREATE_VAST("Could not create VAST ad !"),
    ERROR_UNKNOWN("Unknown Error !");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
