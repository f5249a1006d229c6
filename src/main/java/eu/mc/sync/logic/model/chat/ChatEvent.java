/* A chat line a player wrote in game. */
package eu.mc.sync.logic.model.chat;

public final class ChatEvent {

    private final String playerName;
    private final String message;

    public ChatEvent(String playerName, String message) {
        this.playerName = playerName;
        this.message = message;
    }

    public String getPlayerName() { return playerName; }
    public String getMessage() { return message; }
}
