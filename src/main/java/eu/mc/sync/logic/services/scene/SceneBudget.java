/*
 * Keeps block scans cheap: a snapshot is reused for the same player and place within 60 seconds,
 * and at most 10 scans run in a minute.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SceneBudget {

    static final long REUSE_MILLIS = 60_000L;
    static final int SCANS_PER_MINUTE = 10;

    private record Seen(String place, String snapshot, long at) {}

    private final Map<String, Seen> recent = new ConcurrentHashMap<>();
    private final Deque<Long> scans = new ArrayDeque<>();

    /** World and block x, y, z, or null when one is missing. */
    public static String placeOf(Map<String, String> meta) {
        try {
            return meta.get("world") == null ? null : meta.get("world") + "/" + block(meta.get("x"))
                    + "/" + block(meta.get("y")) + "/" + block(meta.get("z"));
        } catch (RuntimeException missing) {
            return null;
        }
    }

    private static long block(String value) {
        return (long) Math.floor(Double.parseDouble(value.trim()));
    }

    public String reuse(String player, String place) {
        Seen seen = recent.get(player);
        if (seen == null || !seen.place().equals(place) || System.currentTimeMillis() - seen.at() > REUSE_MILLIS) {
            return null;
        }
        return seen.snapshot();
    }

    public void remember(String player, String place, String snapshot) {
        if (place != null && snapshot != null) {
            recent.put(player, new Seen(place, snapshot, System.currentTimeMillis()));
        }
    }

    public synchronized boolean tryScan() {
        long now = System.currentTimeMillis();
        while (!scans.isEmpty() && now - scans.peek() >= 60_000L) scans.poll();
        if (scans.size() >= SCANS_PER_MINUTE) return false;
        scans.add(now);
        return true;
    }
}
