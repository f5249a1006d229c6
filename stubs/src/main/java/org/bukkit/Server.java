/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a handful of the many methods that Bukkit's own Server interface has.
 */
public interface Server {

    String getName();

    String getVersion();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    int broadcastMessage(String message);

    HelpMap getHelpMap();

    File getWorldContainer();
}
