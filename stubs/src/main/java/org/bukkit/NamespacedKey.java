/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** "story/mine_diamond" is read in the minecraft namespace. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
