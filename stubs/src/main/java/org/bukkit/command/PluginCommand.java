/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;

    public PluginCommand(String name, String description, String usageMessage, Plugin owner) {
        super(name, description, usageMessage);
        this.owner = owner;
    }

    /** Runs the owning plug-in's onCommand; when it returns false the usage is shown. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) return false;
        boolean done = owner.onCommand(sender, this, commandLabel, args);
        if (!done && usageMessage != null) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\\n")) sender.sendMessage(line);
        }
        return done;
    }
}
