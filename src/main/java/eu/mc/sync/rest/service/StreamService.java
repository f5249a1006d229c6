/*
 * Keeps one long-lived event stream session open on a background worker thread and reopens it
 * after every end, waiting for a delay that depends on how the session ended. start launches the
 * worker running loop; each iteration waits while no token is configured or authentication has
 * failed, otherwise runs one StreamSession in runSession, tidies it in endSession, then sleeps for
 * the larger of the computed delay and any wait the session asked for. stop and reconnect act from
 * other threads through volatile fields, closing the current session so its read ends; reconnect
 * also cuts short the sleep through the wake monitor. A clock and a Pause can be passed to the
 * package-private constructor; otherwise wall-clock time and a monitor wait are used.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.SessionOutcome;
import eu.mc.sync.rest.stream.StreamCursor;
import eu.mc.sync.rest.stream.StreamSession;
import eu.mc.sync.rest.stream.StreamState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public class StreamService {

    static final long INITIAL_RETRY_MS = 1_000L;
    static final long MAX_RETRY_MS = 60_000L;
    static final long STABLE_CONNECTION_MS = 30_000L;
    static final long RECONNECT_SPREAD_MS = 20_000L;
    /**
     * Used as both base and random spread in nextDelayMillis, so an unsupported stream waits
     * between 30 and 60 minutes.
     */
    static final long UNSUPPORTED_RETRY_MS = 30L * 60_000L;
    /**
     * Interval between rechecks of the token and authentication state while the loop cannot
     * connect.
     */
    static final long REJECTED_CHECK_MS = 15_000L;
    static final long STOP_WAIT_MILLIS = 2_000L;
    /**
     * Wait after another connection took over the stream: 300,000 ms plus up to 20,000 ms of
     * spread.
     */
    static final long REPLACED_WAIT_MS = 5 * 60_000L;
    static final long REPLACED_WARN_INTERVAL_MS = 30 * 60_000L;

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final RemoteCommandService commands;
    private final FileService files;
    private final BackoffPolicy backoff = new BackoffPolicy(INITIAL_RETRY_MS, MAX_RETRY_MS);
    /**
     * Set by reconnect on any thread and consumed by the worker in nextDelayMillis, which restarts
     * the backoff chain.
     */
    private volatile boolean resetBackoff;
    private final StreamCursor cursor = new StreamCursor();
    private final AtomicLong connects = new AtomicLong();
    private final LongSupplier clock;
    private final Pause pause;

    private volatile StreamState state = StreamState.DISABLED;
    private volatile boolean running;
    /**
     * Volatile so stop and reconnect can close the session the worker is currently opening or
     * reading.
     */
    private volatile StreamSession session;
    private Thread worker;
    private final Object wake = new Object();
    /**
     * Guarded by wake; set by reconnect so the current or next sleep returns early, and cleared
     * when a sleep ends.
     */
    private boolean wakeRequested;
    /**
     * Written and read only on the worker: a server retry hint or the replacement wait, applied to
     * one sleep and then zeroed.
     */
    private long requestedWaitMillis;
    /**
     * Long.MIN_VALUE marks that no replacement warning has been logged yet.
     */
    private long lastReplacedWarning = Long.MIN_VALUE;

    public StreamService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                         HttpConnectionService connections, HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
                         RemoteCommandService commands) {
        this(platform, errorState, gson, connections, responseReader, dispatcher, commands, null);
    }

    public StreamService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                         HttpConnectionService connections, HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
                         RemoteCommandService commands, FileService files) {
        this(platform, errorState, gson, connections, responseReader, dispatcher, commands, files, null, null);
    }

    StreamService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                  HttpConnectionService connections, HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
                  RemoteCommandService commands, FileService files, LongSupplier clock, Pause pause) {
        this.clock = clock != null ? clock : new LongSupplier() {
            @Override
            public long getAsLong() {
                return System.currentTimeMillis();
            }
        };
        // Null means sleep falls back to waiting on the wake monitor.
        this.pause = pause;
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.commands = commands;
        this.files = files;
    }

    public synchronized void start() {
        // Calling start while running does nothing, so only one worker exists at a time.
        if (running) {
            return;
        }
        running = true;
        state = StreamState.CONNECTING;
        worker = DaemonThreads.thread("stream", new Runnable() {
            @Override
            public void run() {
                loop();
            }
        });
        worker.start();
    }

    public boolean stop(Deadline deadline) {
        Thread stopping;
        synchronized (this) {
            running = false;
            state = StreamState.DISABLED;
            // Closing the open session ends a blocking read so the worker sees running as false
            // and exits.
            StreamSession open = session;
            if (open != null) {
                open.close();
            }
            stopping = worker;
            worker = null;
        }
        if (stopping == null) {
            return true;
        }
        stopping.interrupt();
        // A worker stopping itself cannot join its own thread, so it reports success right away.
        if (stopping == Thread.currentThread()) {
            return true;
        }
        try {
            // Clamped to at least 1 ms because join(0) would wait with no limit.
            stopping.join(Math.max(1L, deadline.remainingMillis(STOP_WAIT_MILLIS)));
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return !stopping.isAlive();
    }

    public void reconnect() {
        resetBackoff = true;
        // The session is closed outside any lock, and the wake flag is still set when no sleep is
        // in progress so the next sleep returns at once.
        StreamSession open = session;
        if (open != null) {
            open.close();
        }
        synchronized (wake) {
            wakeRequested = true;
            wake.notifyAll();
        }
    }

    public StreamState getState() {
        return state;
    }

    public boolean isConnected() {
        return state == StreamState.CONNECTED;
    }

    public long skippedEvents() {
        return cursor.skippedEvents();
    }

    public long connectCount() {
        return connects.get();
    }

    private void loop() {
        while (running) {
            // Checked on every iteration, so a newly configured token is noticed within one
            // 15-second recheck.
            if (!ApiToken.isConfigured(platform.getApiToken())) {
                state = StreamState.DISABLED;
                if (sleep(REJECTED_CHECK_MS)) {
                    continue;
                }
                break;
            }
            if (errorState.hasAuthenticationFailed()) {
                state = StreamState.UNAUTHORIZED;
                if (sleep(REJECTED_CHECK_MS)) {
                    continue;
                }
                break;
            }

            long startedAt = clock.getAsLong();
            boolean held;
            try {
                runSession();
            } catch (InterruptedIOException e) {
                platform.logDebug("Event stream interrupted: " + e.getMessage());
            } catch (IOException e) {
                platform.logDebug("Event stream disconnected: " + ApiOutage.describe(e));
            } catch (RuntimeException e) {
                StreamSession current = session;
                // A runtime error after stop or reconnect closed the session is expected and
                // logged at debug level; it is logged as severe only while still running with an
                // unclosed session.
                if (running && (current == null || !current.isClosed())) {
                    platform.logSevere("Unexpected error in event stream", e);
                } else {
                    platform.logDebug("Event stream closed: " + e);
                }
            } finally {
                // In finally so the session is always closed and the held flag computed, even when
                // the session throws.
                held = endSession(startedAt);
            }

            // The larger wait wins: a backoff of 4,000 ms with a requested 10,000 ms sleeps 10,000
            // ms.
            long delay = Math.max(nextDelayMillis(held), requestedWaitMillis);
            requestedWaitMillis = 0L;
            // sleep returns false after an interrupt, which is how stop ends the loop.
            if (!running || !sleep(delay)) {
                break;
            }
        }
        state = StreamState.DISABLED;
    }

    private void runSession() throws IOException {
        StreamSession current = new StreamSession(platform, errorState, gson, connections, responseReader,
                dispatcher, cursor, commands, files);
        // Published before open so stop can close a session that is still connecting.
        session = current;
        SessionOutcome outcome = current.open();
        if (outcome != SessionOutcome.CONNECTED) {
            // The session's retry hint is taken only for failed opens; loop applies it through
            // requestedWaitMillis.
            requestedWaitMillis = current.retryAfterMillis();
            state = stateFor(outcome);
            return;
        }
        state = StreamState.CONNECTED;
        connects.incrementAndGet();
        platform.logDebug("Event stream connected (" + platform.getApiUrl() + "/api/v1/stream)");
        // The session keeps reading while this returns true, so clearing running also ends
        // reading.
        current.readUntilClosed(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return running;
            }
        });
        if (current.wasReplaced()) {
            replaced();
        }
    }

    private void replaced() {
        requestedWaitMillis = REPLACED_WAIT_MS + (long) (ThreadLocalRandom.current().nextDouble() * RECONNECT_SPREAD_MS);
        long now = clock.getAsLong();
        // A warning at t=0 suppresses another until t=1,800,000 ms, though the replacement wait is
        // still applied each time.
        if (lastReplacedWarning != Long.MIN_VALUE && now - lastReplacedWarning < REPLACED_WARN_INTERVAL_MS) {
            return;
        }
        lastReplacedWarning = now;
        platform.logWarning("MC-Sync: another server is connected with the same API token and took over "
                + "the event stream. Give every server its own chat sync (in Discord or at "
                + "https://service.example/dashboard, then /mcsync connect) instead of copying api.token. "
                + "Reconnecting in 5 minutes.");
    }

    private boolean endSession(long startedAt) {
        // A session connected for 45 s counts as held; one dropped after 10 s does not and keeps
        // growing the backoff.
        boolean held = state == StreamState.CONNECTED
                && clock.getAsLong() - startedAt >= STABLE_CONNECTION_MS;
        if (held) {
            // A clean long-lived connection earns a fresh, short retry chain.
            backoff.reset();
        }
        StreamSession open = session;
        session = null;
        if (open != null) {
            open.close();
        }
        // UNAUTHORIZED and UNSUPPORTED are left in place because nextDelayMillis and loop act on
        // them.
        if (state == StreamState.CONNECTED) {
            state = StreamState.CONNECTING;
        }
        return held;
    }

    private long nextDelayMillis(boolean held) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (state == StreamState.UNSUPPORTED) {
            // For example, a random value of 0.5 gives 1,800,000 + 900,000 = 2,700,000 ms.
            return UNSUPPORTED_RETRY_MS + (long) (random.nextDouble() * UNSUPPORTED_RETRY_MS);
        }
        if (held) {
            // Reconnects are spread over 20 seconds.
            return (long) (random.nextDouble() * RECONNECT_SPREAD_MS);
        }
        if (resetBackoff) {
            resetBackoff = false;
            backoff.reset();
        }
        return backoff.nextDelayMillis();
    }

    private StreamState stateFor(SessionOutcome outcome) {
        switch (outcome) {
            case UNAUTHORIZED:
                // Marking the shared error state makes the next loop iteration wait in the
                // unauthorized branch instead of reconnecting.
                errorState.markAuthenticationFailed();
                return StreamState.UNAUTHORIZED;
            case UNSUPPORTED:
                return StreamState.UNSUPPORTED;
            default:
                return StreamState.CONNECTING;
        }
    }

    boolean sleep(long millis) {
        if (pause != null) {
            return pause.sleep(millis);
        }
        try {
            synchronized (wake) {
                long until = System.currentTimeMillis() + millis;
                // Recomputing the time left against a fixed end handles early wakeups; a wake
                // request or no time left ends the wait, and a millis of 0 skips waiting.
                for (long left = millis; !wakeRequested && left > 0L; left = until - System.currentTimeMillis()) {
                    wake.wait(left);
                }
                // Cleared here so one reconnect skips at most one sleep.
                wakeRequested = false;
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Alternative to the monitor wait; returning false ends the loop just as an interrupt does.
     */
    interface Pause {

        boolean sleep(long millis);
    }
}
