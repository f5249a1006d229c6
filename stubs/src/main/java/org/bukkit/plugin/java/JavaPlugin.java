/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in server when it loads the plug-in, in place of the real loader. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.configFile = new File(dataFolder, "config.yml");
        // A plain named java.util.logging logger, unlike Bukkit's PluginLogger, which prefixes
        // each message with the plug-in's name.
        this.logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public final Server getServer() { return server; }
    public final PluginDescriptionFile getDescription() { return description; }
    public Logger getLogger() { return logger; }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Marks the plug-in first, then runs onEnable or onDisable, as the real server does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml");
                 InputStream saved = configFile.isFile() ? Files.newInputStream(configFile.toPath()) : null) {
                config = new FileConfiguration(saved, new FileConfiguration(defaults, null));
            } catch (IOException e) {
                // Bukkit logs a failed read and carries on with an empty configuration, while this
                // stub throws.
                throw new IllegalStateException("Cannot read " + configFile, e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            configFile.getParentFile().mkdirs();
            Files.copy(defaults, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + configFile, e);
        }
    }
}
