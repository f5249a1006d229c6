/* How the relay answered the opening of the event stream. */
package eu.mc.sync.rest.stream;

public enum SessionOutcome {
    CONNECTED, REJECTED, UNAUTHORIZED, UNSUPPORTED;

    public static SessionOutcome of(int code) {
        if (code / 100 == 2) return CONNECTED;
        if (code == 401 || code == 403) return UNAUTHORIZED;
        if (code == 404 || code == 405 || code == 501) return UNSUPPORTED;
        return REJECTED;
    }
}
