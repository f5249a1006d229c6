/* Asks the relay to render the place of an event; posted as JSON. */
package eu.mc.sync.logic.services.files;

/**
 * Holds an event's kind, player uuid, world, exact position, view angles and radius in immutable
 * fields with no getters; DiscordApi.eventShot passes it to Gson, which writes these private
 * fields as JSON by name.
 */
public final class EventShotRequest {

    private final String kind;
    private final String uuid;
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final int radius;

    public EventShotRequest(String kind, String uuid, String world, double x, double y, double z,
                            float yaw, float pitch, int radius) {
        this.kind = kind;
        this.uuid = uuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.radius = radius;
    }
}
