/*
 * A checked exception that carries only a message, passed straight to Exception.
 */
package ad.error;

/**
 * An ad could not be fetched, parsed or shown; the message is what the SDK reports to the app.
 */
public class AdException extends Exception {
    public AdException(String message) {
        super(message);
    }
}
