/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.help;

import org.bukkit.command.CommandSender;

public abstract class HelpTopic {

    protected String name;
    protected String shortText;
    protected String fullText;

    public abstract boolean canSee(CommandSender player);

    public String getName() { return name; }
    public String getShortText() { return shortText; }
    public String getFullText(CommandSender forWho) { return fullText; }
}
