/* A player died: the server's death message and what killed them. */
package eu.mc.sync.logic.model.player;

/**
 * Immutable; BukkitEvents always passes a DeathDetails object, but the death message and both
 * details may be null.
 */
public final class PlayerDeathEvent {

    private final String playerName;
    private final String deathMessage;
    private final DeathDetails details;

    public PlayerDeathEvent(String playerName, String deathMessage, DeathDetails details) {
        this.playerName = playerName;
        this.deathMessage = deathMessage;
        this.details = details;
    }

    public String getPlayerName() { return playerName; }
    public String getDeathMessage() { return deathMessage; }
    public DeathDetails getDetails() { return details; }
}
