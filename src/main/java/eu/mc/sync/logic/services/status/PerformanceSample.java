/* Server performance since the last sample: ticks per second, memory in MB, players online. */
package eu.mc.sync.logic.services.status;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable sample in which a null tps marks it empty. toMeta turns the fields into strings, with
 * tps at two decimals in the root locale, so 19.987 becomes "19.99".
 */
public final class PerformanceSample {

    private final Double tps;
    private final long usedMb;
    private final long maxMb;
    private final int players;

    public PerformanceSample(Double tps, long usedMb, long maxMb, int players) {
        this.tps = tps;
        this.usedMb = usedMb;
        this.maxMb = maxMb;
        this.players = players;
    }

    public boolean isEmpty() {
        return tps == null;
    }

    public Map<String, String> toMeta() {
        Map<String, String> meta = new LinkedHashMap<>();
        // For an empty sample this writes "null", as Formatter prints a null argument that way.
        meta.put("tps", String.format(java.util.Locale.ROOT, "%.2f", tps));
        meta.put("used_mb", String.valueOf(usedMb));
        meta.put("max_mb", String.valueOf(maxMb));
        meta.put("players", String.valueOf(players));
        return meta;
    }
}
