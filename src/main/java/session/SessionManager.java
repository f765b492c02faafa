package session;

import java.util.UUID;

/**
 * The id of the SDK session: made once by generateUuid and sent with requests and ad tags.
 */
public final class SessionManager {
    private static UUID sessionId;

    private SessionManager() {
    }

    /**
     * @return the session id, or null before generateUuid has started the session
     */
    public static synchronized UUID getSessionId() {
        return sessionId;
    }

    /**
     * Starts the session on the first call and returns its id; later calls return the same id.
     */
    public static synchronized UUID generateUuid() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID();
        }
        return sessionId;
    }
}
