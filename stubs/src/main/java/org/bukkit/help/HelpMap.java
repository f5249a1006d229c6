/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.help;

import java.util.Collection;

public interface HelpMap {

    Collection<HelpTopic> getHelpTopics();
}
