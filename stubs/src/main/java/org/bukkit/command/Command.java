/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.command;

public abstract class Command {

    private final String name;
    protected String description;
    protected String usageMessage;
    private String permission;

    protected Command(String name, String description, String usageMessage) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermissionSilent(CommandSender target) {
        // Unlike Bukkit, which lets an empty permission pass and tries each ';'-separated name,
        // this checks the whole string as one name.
        return permission == null || target.hasPermission(permission);
    }
}
