/* One record sent to the relay: who, when, what kind, the text and optional metadata. */
package eu.mc.sync.logic.model.rest;

import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Immutable; the four-argument constructor is for records without metadata, the five-argument one
 * adds a key-value map such as the one DeathDetails.toMeta builds.
 */
public final class InteractionTO {

    private final String player;
    private final ZonedDateTime timestamp;
    private final String interactionType;
    private final String message;
    /**
     * May be null, and not an empty map, when the shorter constructor was used, so readers must
     * check before iterating.
     */
    private final Map<String, String> meta;

    public InteractionTO(String player, ZonedDateTime timestamp, String interactionType, String message) {
        // Passes null for meta, so "no metadata" is stored as null, not as an empty map.
        this(player, timestamp, interactionType, message, null);
    }

    public InteractionTO(String player, ZonedDateTime timestamp, String interactionType, String message,
                         Map<String, String> meta) {
        this.player = player;
        this.timestamp = timestamp;
        this.interactionType = interactionType;
        this.message = message;
        this.meta = meta;
    }

    public String getPlayer() { return player; }
    public ZonedDateTime getTimestamp() { return timestamp; }
    public String getInteractionType() { return interactionType; }
    public String getMessage() { return message; }
    public Map<String, String> getMeta() { return meta; }
}
