/* Opens the HTTP connections to the relay, each with the API token. */
package eu.mc.sync.rest.service;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each connection gets the same setup in open. The caller still has to connect, write and read.
 */
public class HttpConnectionService {

    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 15_000;

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    public HttpURLConnection createStreamConnection(URL url, String lastEventId) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("Accept", "text/event-stream");
        // A null lastEventId, which StreamCursor returns before any sequence is remembered, sends
        // no Last-Event-ID header.
        if (lastEventId != null) connection.setRequestProperty("Last-Event-ID", lastEventId);
        // This replaces the 15 s read timeout from open with three heartbeats: 60 s with the
        // default 20 s heartbeat, or 30 s after a hello that reported 10. A read on the stream
        // waits between events, so an idle stream is only cut once three heartbeats are missed.
        connection.setReadTimeout(ApiCapabilities.streamReadTimeoutMillis());
        return connection;
    }

    public HttpURLConnection createPostConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        return connection;
    }

    /**
     * Sets the method, a 10 s connect timeout and a 15 s read timeout.
     */
    private HttpURLConnection open(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        String token = platform.getApiToken();
        // A token that ApiToken.isConfigured rejects sends no Authorization header at all. An
        // accepted token is trimmed before it goes after "Bearer ".
        if (ApiToken.isConfigured(token)) connection.setRequestProperty("Authorization", "Bearer " + token.trim());
        return connection;
    }
}
