/*
 * Queues records for the relay and sends them in batches of up to 100 every 2 seconds. A batch
 * the relay refuses stays at the head of the queue, and the next try waits by a growing backoff.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BatchService {

    /**
     * Cap on waiting records; once 1,000 are queued, queueInteraction returns false and the new
     * record is dropped while older ones stay.
     */
    static final int MAX_WAITING = 1000;
    static final int BATCH_SIZE = 100;

    private final DiscordApi api;
    private final PlatformAdapter platform;
    private final Deque<InteractionTO> waiting = new ArrayDeque<>();
    /**
     * Backoff between 2 and 60 seconds; reset after every accepted batch.
     */
    private final BackoffPolicy backoff = new BackoffPolicy(2_000L, 60_000L);
    /**
     * Lease on the shared timer, closed in shutdown so the periodic flush stops.
     */
    private final SharedTimer.Lease lease = SharedTimer.acquire("batch");
    private volatile boolean shutDown;
    /**
     * Earliest time in epoch ms for the next timed flush; 0 at first, so the first tick flushes,
     * and set only after a refused batch.
     */
    private long retryAt;

    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this.api = api;
        this.platform = platform;
        // Runs every 2 seconds after a 2-second delay and skips the tick while the backoff has not
        // run out.
        lease.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() >= retryAt) flush();
        }, 2, 2, TimeUnit.SECONDS);
    }

    public boolean queueInteraction(InteractionTO interaction) {
        synchronized (waiting) {
            // Once shutdown starts, no new records are accepted, so the drain loop can finish.
            if (shutDown || waiting.size() >= MAX_WAITING) return false;
            return waiting.add(interaction);
        }
    }

    /** Sends the head of the queue; false when the relay refused it. */
    synchronized boolean flush() {
        // Copies up to 100 records from the head without removing them, so a refused batch stays
        // queued in order; the lock is held only for the copy, not during the network call.
        List<InteractionTO> batch = new ArrayList<>();
        synchronized (waiting) {
            for (InteractionTO interaction : waiting) {
                if (batch.size() == BATCH_SIZE) break;
                batch.add(interaction);
            }
        }
        // An empty queue counts as success, which ends shutdown's loop.
        if (batch.isEmpty()) return true;
        if (!api.sendInteractions(batch)) {
            retryAt = System.currentTimeMillis() + backoff.nextDelayMillis();
            platform.logDebug("The relay did not take " + batch.size() + " records; trying again later.");
            return false;
        }
        backoff.reset();
        synchronized (waiting) {
            // Removes exactly as many records as were sent from the head; records queued during
            // the send are behind them and stay, and because flush is synchronized no other flush
            // removes records meanwhile. With 150 waiting, one flush sends and removes 100 and
            // leaves 50.
            for (int i = 0; i < batch.size(); i++) waiting.poll();
        }
        return true;
    }

    public void shutdown() {
        shutdown(Deadline.in(5_000L));
    }

    public void shutdown(Deadline deadline) {
        // shutDown is set first so no records are added, then the lease is closed so the timer no
        // longer flushes, and the loop drains the queue until it is empty or the deadline passes.
        shutDown = true;
        lease.close();
        try {
            while (!isEmpty() && deadline.remainingMillis(Long.MAX_VALUE) > 0) {
                // A direct flush ignores retryAt, so after a refusal the loop sleeps before trying
                // again instead of retrying at once.
                if (!flush()) Thread.sleep(deadline.remainingMillis(500L));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the loop ends, leaving any remaining records
            // unsent.
            Thread.currentThread().interrupt();
        }
    }

    private boolean isEmpty() {
        synchronized (waiting) {
            return waiting.isEmpty();
        }
    }
}
