/*
 * Rules for a server behind a proxy: joins and leaves are reported as server switches instead,
 * and every other record carries the server's name.
 */
package eu.mc.sync.logic.services.proxy;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BehindProxy {

    private BehindProxy() {}

    /** The name trimmed, or null when blank. */
    public static String serverName(String name) {
        return name == null || name.isBlank() ? null : name.trim();
    }

    public static boolean forwards(String interactionType) {
        return !"join".equals(interactionType) && !"leave".equals(interactionType);
    }

    /** A copy of the record with meta "server" set to the name. */
    public static InteractionTO tagged(InteractionTO interaction, String serverName) {
        if (serverName == null) return interaction;
        Map<String, String> meta = new LinkedHashMap<>();
        if (interaction.getMeta() != null) meta.putAll(interaction.getMeta());
        meta.put("server", serverName);
        return new InteractionTO(interaction.getPlayer(), interaction.getTimestamp(),
                interaction.getInteractionType(), interaction.getMessage(), meta);
    }
}
