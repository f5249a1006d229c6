/* Retry delays that double from an initial value up to a maximum. */
package eu.mc.sync.logic.services.general;

public final class BackoffPolicy {

    private final long initial;
    private final long max;
    private long next;

    public BackoffPolicy(long initial, long max) {
        this.initial = initial;
        this.max = max;
        this.next = initial;
    }

    public synchronized long nextDelayMillis() {
        long delay = next;
        next = Math.min(max, next * 2);
        return delay;
    }

    public synchronized void reset() {
        next = initial;
    }
}
