/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface Player extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    EntityDamageEvent getLastDamageCause();

    Player getKiller();

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
