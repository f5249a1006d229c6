/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {

    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player who, String message) {
        super(who);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
