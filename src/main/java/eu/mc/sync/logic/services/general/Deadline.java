/* A point in time by which a shutdown must be done. */
package eu.mc.sync.logic.services.general;

public final class Deadline {

    private final long endNanos;

    private Deadline(long endNanos) {
        this.endNanos = endNanos;
    }

    public static Deadline in(long millis) {
        return new Deadline(System.nanoTime() + millis * 1_000_000L);
    }

    /** The time left, at most cap and never below 0. */
    public long remainingMillis(long cap) {
        return Math.max(0L, Math.min(cap, (endNanos - System.nanoTime()) / 1_000_000L));
    }
}
