/* The cause of a death and the killer's name, each optional. */
package eu.mc.sync.logic.model.player;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeathDetails {

    private final String cause;
    private final String killer;

    public DeathDetails(String cause, String killer) {
        this.cause = cause;
        this.killer = killer;
    }

    /** Keys cause and killer, only those present. */
    public Map<String, String> toMeta() {
        Map<String, String> meta = new LinkedHashMap<>();
        if (cause != null) meta.put("cause", cause);
        if (killer != null) meta.put("killer", killer);
        return meta;
    }
}
