/* A player left the server. */
package eu.mc.sync.logic.model.player;

/**
 * Carries only the player's name; no position or context is kept.
 */
public final class PlayerQuitEvent {

    private final String playerName;

    public PlayerQuitEvent(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() { return playerName; }
}
