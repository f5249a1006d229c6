/*
 * Turns the server's player events into the plug-in's model events for InteractionService, and
 * every 10 seconds compares each online player's groups (true "group.<name>" permissions) with
 * the ones remembered, reporting a change as a rank change.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.DeathDetails;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.interaction.InteractionService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Registered as a listener by BukkitPlugin.onEnable, which also runs scanRanks on a 200-tick
 * timer; each handler copies the player's name and the event's fields into a model event and hands
 * it to InteractionService.
 */
final class BukkitEvents implements Listener {

    private final Server server;
    private final InteractionService interactions;
    /** This server's name behind a proxy, or null. */
    private final String proxyServer;
    /**
     * Last seen group set per player UUID: filled on join, replaced on each scan and removed on
     * quit, so it holds only players seen since they came online.
     */
    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();

    BukkitEvents(Server server, InteractionService interactions, String proxyServer) {
        this.server = server;
        this.interactions = interactions;
        this.proxyServer = proxyServer;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Storing the set at join gives scanRanks a baseline, so a group change between join and
        // the first scan is still reported; without it that first scan would only record the set.
        groups.put(player.getUniqueId(), groupsOf(player));
        // The context is passed as null here, so the join event carries only the player's name.
        interactions.handleJoin(new eu.mc.sync.logic.model.player.PlayerJoinEvent(player.getName(), null));
        // Only when a proxy server name was configured is the join also reported as a switch to
        // this server, with null as the server the player came from.
        if (proxyServer != null) {
            interactions.handleServerSwitch(player.getName(), player.getUniqueId().toString(), null, proxyServer);
        }
    }

    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // Removing the entry means a later join starts from a fresh baseline and not from the
        // groups held at the last quit.
        groups.remove(event.getPlayer().getUniqueId());
        interactions.handleQuit(new PlayerQuitEvent(event.getPlayer().getName()));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // AsyncPlayerChatEvent may be fired off the main thread, so handleChat can run on a chat
        // thread.
        interactions.handleChat(new ChatEvent(event.getPlayer().getName(), event.getMessage()));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The last damage cause and the killer may each be null, for example for a death not
        // caused by another player; a null becomes a null field of DeathDetails, whose toMeta then
        // leaves that key out.
        EntityDamageEvent damage = player.getLastDamageCause();
        Player killer = player.getKiller();
        interactions.handleDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(player.getName(),
                event.getDeathMessage(), new DeathDetails(damage == null ? null : damage.getCause().name(),
                killer == null ? null : killer.getName())));
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        // An advancement without a display yields null title, description, icon and frame, so only
        // the player name and key are sent.
        AdvancementDisplay display = event.getAdvancement().getDisplay();
        boolean shown = display != null;
        // The title key and description key arguments are always null here; title and description
        // go in as the display's plain text, the icon as its material name and the frame as the
        // display type's enum name.
        interactions.handleAdvancement(new eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent(
                event.getPlayer().getName(), event.getAdvancement().getKey().toString(),
                shown ? display.getTitle() : null, null, shown ? display.getDescription() : null, null,
                shown && display.getIcon() != null ? display.getIcon().getType().name() : null,
                shown ? display.getType().name() : null));
    }

    /** Runs every 10 seconds on the main thread. */
    void scanRanks() {
        for (Player player : server.getOnlinePlayers()) {
            Set<String> now = groupsOf(player);
            // put returns the previous set, so one call both records the new set and gives the old
            // one; null means the player had no entry yet, which only sets a baseline and reports
            // nothing.
            Set<String> before = groups.put(player.getUniqueId(), now);
            // Sets are compared by content, so a change in order alone never counts; for example
            // {default} becoming {default, vip} reports the list [default, vip].
            if (before != null && !before.equals(now)) {
                interactions.handleRankChange(player.getName(), new ArrayList<>(now));
            }
        }
    }

    private static Set<String> groupsOf(Player player) {
        // A TreeSet keeps the names sorted, so the list handed to handleRankChange comes out in
        // alphabetical order.
        Set<String> names = new TreeSet<>();
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Only permissions granted as true count, so a negated group permission is left out;
            // "group.admin" set to true adds "admin".
            if (info.getValue() && info.getPermission().startsWith("group.")) {
                names.add(info.getPermission().substring("group.".length()));
            }
        }
        return names;
    }
}
