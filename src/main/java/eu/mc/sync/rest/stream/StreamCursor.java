/*
 * Where the event stream stands: the last handled sequence, sent as Last-Event-ID on reconnect,
 * and the count of events dropped after three failed hand-overs in a row.
 */
package eu.mc.sync.rest.stream;

public final class StreamCursor {

    static final int MAX_ATTEMPTS = 3;

    private Long last;
    private Long failing;
    private int failures;
    private long skipped;

    public synchronized String lastEventId() {
        return last == null ? null : String.valueOf(last);
    }

    public synchronized void remember(Long seq) {
        if (seq != null) last = seq;
    }

    public synchronized void rememberBaseline(Long seq) {
        if (last == null) remember(seq);
    }

    /** @return true when this was the third failure in a row for seq, which is then skipped */
    public synchronized boolean handOverFailed(Long seq) {
        failures = seq != null && seq.equals(failing) ? failures + 1 : 1;
        failing = seq;
        if (failures < MAX_ATTEMPTS) return false;
        failures = 0;
        skipped++;
        return true;
    }

    public synchronized long skippedEvents() {
        return skipped;
    }
}
