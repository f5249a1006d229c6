/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.advancement;

import org.bukkit.inventory.ItemStack;

public interface AdvancementDisplay {

    String getTitle();

    String getDescription();

    ItemStack getIcon();

    AdvancementDisplayType getType();
}
