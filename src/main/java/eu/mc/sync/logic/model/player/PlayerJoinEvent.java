/* A player joined; the context, when known, holds uuid and position. */
package eu.mc.sync.logic.model.player;

import java.util.Map;

public final class PlayerJoinEvent {

    private final String playerName;
    private final Map<String, String> context;

    public PlayerJoinEvent(String playerName, Map<String, String> context) {
        this.playerName = playerName;
        this.context = context;
    }

    public String getPlayerName() { return playerName; }
    public Map<String, String> getContext() { return context; }
}
