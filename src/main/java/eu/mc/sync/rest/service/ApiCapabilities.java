/* What the relay told in its hello: the heartbeat, from which the stream's read timeout follows. */
package eu.mc.sync.rest.service;

public final class ApiCapabilities {

    private static volatile int heartbeatSeconds = 20;

    private ApiCapabilities() {}

    public static void observeHeartbeat(Integer seconds) {
        if (seconds != null && seconds > 0) heartbeatSeconds = seconds;
    }

    /** Three heartbeats; 60 seconds before any hello. */
    static int streamReadTimeoutMillis() {
        return 3 * heartbeatSeconds * 1000;
    }
}
