/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {

    boolean isEnabled();
}
