/*
 * Shows Discord messages in game on the next tick: rich or component JSON as a text component,
 * else the plain text. Remembers the last reply id for /mcsync reply.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.JsonElement;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.platform.PlatformAdapter;

public final class DiscordMessageDispatcher {

    private final PlatformAdapter platform;
    private volatile String lastReplyId;

    public DiscordMessageDispatcher(PlatformAdapter platform) {
        this.platform = platform;
    }

    public void dispatch(DiscordMessageTO message) {
        String replyId = replyIdOf(message.getReply());
        if (replyId != null) lastReplyId = replyId;
        String json = message.getRich() != null ? message.getRich() : message.getComponent();
        platform.runNextTick(() -> {
            if (json != null) {
                platform.broadcastComponent(json);
            } else {
                platform.broadcast(message.getMessage());
            }
        });
    }

    public String lastReplyId() {
        return lastReplyId;
    }

    /** The reply as a JSON string, or an object's "id". */
    private static String replyIdOf(JsonElement reply) {
        if (reply == null) return null;
        if (reply.isJsonPrimitive()) return reply.getAsString();
        if (reply.isJsonObject() && reply.getAsJsonObject().get("id") != null) {
            return reply.getAsJsonObject().get("id").getAsString();
        }
        return null;
    }
}
