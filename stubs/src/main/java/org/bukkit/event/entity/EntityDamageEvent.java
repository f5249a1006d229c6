/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.event.entity;

import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {

    public enum DamageCause { CONTACT, ENTITY_ATTACK, FALL, FIRE, LAVA, DROWNING, VOID, SUFFOCATION, CUSTOM }

    private final DamageCause cause;

    public EntityDamageEvent(DamageCause cause) {
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }
}
