/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement {

    NamespacedKey getKey();

    AdvancementDisplay getDisplay();
}
