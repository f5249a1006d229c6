/* A Discord chat message to show in game: plain text, an optional component or rich JSON, a reply. */
package eu.mc.sync.logic.model.rest;

import com.google.gson.JsonElement;

import java.time.LocalDateTime;

public final class DiscordMessageTO {

    private final String message;
    private final LocalDateTime created;
    private final String component;
    private final String rich;
    private final JsonElement reply;

    public DiscordMessageTO(String message, LocalDateTime created, String component, String rich, JsonElement reply) {
        this.message = message;
        this.created = created;
        this.component = component;
        this.rich = rich;
        this.reply = reply;
    }

    public String getMessage() { return message; }
    public String getComponent() { return component; }
    public String getRich() { return rich; }
    public JsonElement getReply() { return reply; }
}
