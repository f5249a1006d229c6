/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Throws when the plug-in is disabled, as the real scheduler does. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
