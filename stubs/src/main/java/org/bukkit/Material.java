/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, LAVA, WATER, DIAMOND, CRAFTING_TABLE, IRON_INGOT
}
