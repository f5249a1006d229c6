/*
 * Keeps one event-stream connection: open() issues the GET with the cursor's last event id and
 * turns the HTTP status into a SessionOutcome, and readUntilClosed() then reads the same
 * connection as server-sent events. Each complete event payload is parsed as JSON and routed to
 * the message dispatcher, the command service or the file service. The cursor's remembered
 * sequence advances only after an event has been handled. The connection field is shared with
 * close(), which may run on another thread and cuts the stream by disconnecting it. Only a
 * connection stored by a CONNECTED open() is meant to be read.
 */
package eu.mc.sync.rest.stream;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.mc.sync.logic.model.rest.StreamEventTO;
import eu.mc.sync.logic.services.command.BotClock;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/// One connection lifetime of the event stream. A session opens a single GET against the event
/// endpoint and then reads that stream until it is closed, replaced or dropped.
///
/// The session never schedules anything and never owns a thread. It is driven through
/// [#open()] and [#readUntilClosed(BooleanSupplier)] by its owner.
///
/// Reading stops as soon as the flag handed to [#readUntilClosed(BooleanSupplier)] goes down.
public final class StreamSession {

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final StreamCursor cursor;
    private final RemoteCommandService commands;
    private final FileService files;

    /// The longest a server-set `Retry-After` may hold the client back from reconnecting.
    static final long MAX_RETRY_AFTER_MS = 600_000L;

    /**
     * Volatile because close() may run on a different thread from open() and readUntilClosed(),
     * and must see the connection they store.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    private volatile boolean replaced;
    /**
     * Only a REJECTED open updates this, so other outcomes leave the value from an earlier
     * rejection in place.
     */
    private long retryAfterMillis;

    /**
     * Passes a null FileService, so "files" events never reach a file service and are ignored by
     * handle().
     */
    public StreamSession(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                         HttpConnectionService connections, HttpResponseReader responseReader,
                         DiscordMessageDispatcher dispatcher, StreamCursor cursor,
                         RemoteCommandService commands) {
        this(platform, errorState, gson, connections, responseReader, dispatcher, cursor, commands, null);
    }

    public StreamSession(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                         HttpConnectionService connections, HttpResponseReader responseReader,
                         DiscordMessageDispatcher dispatcher, StreamCursor cursor,
                         RemoteCommandService commands, FileService files) {
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.cursor = cursor;
        this.commands = commands;
        this.files = files;
    }

    /// Opens the event stream GET and reports what the server did with it. Reconnection and its
    /// backoff are the owner's business and are driven by the [SessionOutcome] this returns.
    ///
    /// @return how the open attempt ended
    /// @throws IOException if the connection could not be opened at all
    public SessionOutcome open() throws IOException {
        // The cursor's last event id is handed over so that a reconnect resumes after the last
        // event that was remembered.
        HttpURLConnection opened = connections.createStreamConnection(url(), cursor.lastEventId());
        // The connection is published before the closed check, so a close() that runs from here on
        // disconnects it itself.
        connection = opened;
        if (closed) {
            // close() ran while the connection was being opened, after it was told there was
            // nothing to close. Honour it now instead of opening a stream nobody will ever read.
            connection = null;
            opened.disconnect();
            throw new InterruptedIOException("Event stream closed while connecting");
        }
        int responseCode = opened.getResponseCode();
        BotClock.shared().observe(opened);
        SessionOutcome outcome = SessionOutcome.of(responseCode);
        if (outcome == SessionOutcome.REJECTED) {
            // The Retry-After header is read only on a rejection, and the owner can fetch it
            // through retryAfterMillis() to time its next attempt.
            retryAfterMillis = retryAfterMillis(opened.getHeaderField("Retry-After"));
        }
        if (outcome != SessionOutcome.CONNECTED) {
            // Every non-CONNECTED outcome goes through logRejection, and only a successful open
            // reports success to the error state.
            logRejection(responseCode, outcome);
        } else {
            errorState.recordSuccess();
        }
        return outcome;
    }

    /// @return the delay asked for by the last rejected open, or `0` when there was none
    public long retryAfterMillis() {
        return retryAfterMillis;
    }

    /// Turns a `Retry-After` header into milliseconds. Only the delta-seconds form is honoured.
    /// A date, a negative value or anything that does not parse yields `0`; the result is capped
    /// at [#MAX_RETRY_AFTER_MS].
    public static long retryAfterMillis(String header) {
        if (header == null || header.trim().isEmpty()) {
            return 0L;
        }
        try {
            // The value is trimmed before parsing, so " 120 " parses as 120 seconds and yields
            // 120000 ms.
            long seconds = Long.parseLong(header.trim());
            // For example, "900" gives 900000 ms and is capped to 600000, while "-5" gives -5000
            // and is raised to 0.
            return Math.max(0L, Math.min(seconds * 1000L, MAX_RETRY_AFTER_MS));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /// Reads the open stream line by line until it ends, a hand-over fails, the session is
    /// replaced or the flag goes down. Returns normally when the server closed the stream.
    ///
    /// @param keepReading read for as long as this answers `true`
    /// @throws IOException if the stream broke or a handed over event could not take effect,
    ///                     so the owner can reconnect and resume with that event again
    public void readUntilClosed(BooleanSupplier keepReading) throws IOException {
        // The field is read once into a local, so a concurrent close() that clears it cannot cause
        // a null dereference mid-method.
        HttpURLConnection open = connection;
        if (open == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8));
        try {
            SseParser parser = new SseParser();
            String line;
            // The flag and the replaced mark are checked only between lines, so a read that is
            // blocked ends only when a line arrives or close() disconnects the connection.
            while (keepReading.getAsBoolean() && !replaced && (line = readLine(reader)) != null) {
                // The parser returns a payload only once an event is complete, and null for the
                // lines before that.
                String payload = parser.feed(line);
                if (payload != null) {
                    handOver(payload);
                }
            }
        } finally {
            reader.close();
        }
    }

    /// Reads one line, ending it on LF, CRLF or a bare CR. The CR and a following LF are folded
    /// into one boundary. Characters beyond 1048576 per line are dropped.
    static String readLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int ch;
        while ((ch = reader.read()) != -1) {
            if (ch == '\n') {
                break;
            }
            // A CR ends the line whether or not an LF follows it, so "a\r\nb" gives "a" then "b",
            // and "a\rb" gives the same result.
            if (ch == '\r') {
                // Marking one character lets the next character be peeked and pushed back when it
                // is not the LF of a CRLF pair.
                reader.mark(1);
                if (reader.read() != '\n') {
                    reader.reset();
                }
                break;
            }
            // Once a line is past the limit, the rest of it is still consumed up to the line end
            // but is not stored.
            if (line.length() < 1048576) {
                line.append((char) ch);
            }
        }
        // Null is returned only at end of stream with nothing buffered. An empty line between two
        // terminators comes back as "", and a last line without a terminator is still returned.
        if (ch == -1 && line.length() == 0) {
            return null;
        }
        return line.toString();
    }

    /// @return `true` when the server ended this client because another session took over
    public boolean wasReplaced() {
        return replaced;
    }

    /// @return `true` once [#close()] ran
    public boolean isClosed() {
        return closed;
    }

    /// Closes the stream from the outside. Disconnecting the live connection is what ends a
    /// [#readUntilClosed(BooleanSupplier)] that sits in a blocking read.
    public void close() {
        // The flag is set before the connection is read, which lets open() see it if it stores its
        // connection after this point.
        closed = true;
        HttpURLConnection open = connection;
        // Clear the field as well, so a later close() never disconnects the same stream twice.
        connection = null;
        if (open != null) {
            // On a chunked stream disconnect() waits until a read in progress returns, so it runs on
            // its own thread and the caller (a server stop, say) is not held up to a heartbeat.
            DaemonThreads.thread("stream close", open::disconnect).start();
        }
    }

    private void handOver(String payload) throws IOException {
        StreamEventTO event;
        try {
            event = gson.fromJson(payload, StreamEventTO.class);
        } catch (JsonParseException e) {
            // A payload that cannot be parsed is logged and skipped, and the cursor does not
            // advance for it.
            platform.logSevere("Could not parse stream event: " + e);
            return;
        }
        // Gson yields null for an empty payload, and that case is skipped in the same way.
        if (event == null) {
            return;
        }
        try {
            handle(event);
        } catch (RuntimeException e) {
            // The cursor decides from its own count for this sequence whether to give up. When it
            // does, the event is dropped without its sequence being remembered.
            if (cursor.handOverFailed(event.getSeq())) {
                platform.logSevere("Skipping stream event " + event.getSeq() + " after "
                        + StreamCursor.MAX_ATTEMPTS + " failed attempts (" + e + "). It is dropped.");
                return;
            }
            platform.logSevere("Could not hand over stream event " + event.getSeq()
                    + " (" + e + "), reconnecting to receive it again.");
            // The IOException ends readUntilClosed, so the owner reconnects with the unchanged
            // last event id and the event is delivered again.
            throw new IOException("Could not hand over stream event " + event.getSeq(), e);
        }
        if (event.isHello() || StreamEventTO.TYPE_HEARTBEAT.equals(event.getType())) {
            // Hello and heartbeat carry nothing to hand over; they only remember a baseline.
            cursor.rememberBaseline(event.getSeq());
        } else {
            // This is reached only after handle() returned normally, so a sequence is never
            // remembered for an event whose hand-over failed.
            cursor.remember(event.getSeq());
        }
    }

    private void handle(StreamEventTO event) {
        // A replaced event only sets the flag here. handOver still remembers its sequence, and the
        // read loop then stops before the next line.
        if (event.isReplaced()) {
            replaced = true;
            return;
        }
        if (event.isHello()) {
            ApiCapabilities.observeHeartbeat(event.getHeartbeatSeconds());
            platform.logDebug("Event stream hello received, protocol " + event.getProtocol());
            return;
        }
        // The order matters here: isMessage() is checked first, and a "message" type it does not
        // accept falls through to the logged skip below.
        if (event.isMessage()) {
            dispatcher.dispatch(event.toDiscordMessage());
            return;
        }
        if (StreamEventTO.TYPE_MESSAGE.equals(event.getType())) {
            // A message event without a readable text: nothing to send, but it is logged.
            platform.logSevere("Skipping stream event " + event.getSeq() + ": message without readable text.");
            return;
        }
        // Command and file events are ignored when their service was not supplied, and they still
        // count as handled for the cursor.
        if (event.isCommand() && commands != null) {
            commands.submit(event.toServerCommand());
            return;
        }
        if (event.isFiles() && files != null) {
            files.submit(event.getRequestId(), event.getRequest());
            return;
        }
        // Unknown event types are ignored.
    }

    private void logRejection(int responseCode, SessionOutcome outcome) {
        // The error body is drained for every rejection, including ones that are not logged, and
        // it reads the connection field that open() has just set.
        String body = responseReader.drainError(connection);
        if (outcome == SessionOutcome.UNAUTHORIZED) {
            // Bad credentials are not logged here.
            return;
        }
        if (outcome == SessionOutcome.UNSUPPORTED) {
            platform.logDebug("Event stream not supported (HTTP " + responseCode + "), using polling.");
            return;
        }
        platform.logDebug("Event stream rejected: HTTP " + responseCode + " " + body);
    }

    private URL url() throws IOException {
        String url = platform.getApiUrl() + "/api/v1/stream";
        try {
            // The endpoint comes from the api.url setting, so any failure to build it is wrapped as
            // an IOException, which the owner already handles for a failed open.
            return new URI(url).toURL();
        } catch (Exception e) {
            throw new IOException("Invalid stream URL: " + url, e);
        }
    }
}
