/*
 * The plug-in's PlatformAdapter on a Bukkit server: settings from config.yml, the plug-in's
 * logger, the scheduler, online players, the console and the server's commands.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.Surroundings;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Built first in BukkitPlugin.onEnable, since every later service takes it; the API token is the
 * only setting here that changes while running, through setApiToken after /mcsync connect.
 */
final class BukkitPlatform implements PlatformAdapter {

    private final BukkitPlugin plugin;
    private final Server server;
    private final String apiUrl;
    private final boolean debug;
    /**
     * Volatile because the connect thread in BukkitPlugin writes it while other threads read it
     * through getApiToken.
     */
    private volatile String apiToken;
    /**
     * Ticks counted since the last performance sample; the every-tick task started in the
     * constructor adds one per tick and performance() reads and resets it.
     */
    private final AtomicInteger ticks = new AtomicInteger();
    /**
     * Start of the current sampling window in System.nanoTime units; only performance() moves it,
     * so the first sample covers the time since construction.
     */
    private long sampledAt = System.nanoTime();

    BukkitPlatform(BukkitPlugin plugin) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        // Trailing slashes are stripped, so a value ending in "/api//" ends in "/api".
        this.apiUrl = plugin.getConfig().getString("api.url").replaceAll("/+$", "");
        this.debug = plugin.getConfig().getBoolean("debug");
        this.apiToken = plugin.getConfig().getString("api.token");
        // Delay and period of 1 tick give one increment per tick the server actually runs, so a
        // lagging server counts fewer ticks per second.
        server.getScheduler().runTaskTimer(plugin, ticks::incrementAndGet, 1L, 1L);
    }

    @Override public String getApiToken() { return apiToken; }
    @Override public String getApiUrl() { return apiUrl; }

    void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    @Override
    public boolean runNextTick(Runnable task) {
        // runTask throws when the scheduler refuses the task, for example once the plug-in is
        // disabled; that case is reported as false instead of an exception.
        try {
            server.getScheduler().runTask(plugin, task);
            return true;
        } catch (RuntimeException refused) {
            return false;
        }
    }

    @Override
    public void logDebug(String message) {
        // The debug flag is read once when this adapter is built, so a config change takes effect
        // only on the next enable.
        if (debug) plugin.getLogger().info("[debug] " + message);
    }

    @Override public void logInfo(String message) { plugin.getLogger().info(message); }
    @Override public void logWarning(String message) { plugin.getLogger().warning(message); }
    @Override public void logSevere(String message) { plugin.getLogger().severe(message); }

    @Override
    public void logSevere(String message, Throwable cause) {
        plugin.getLogger().log(Level.SEVERE, message, cause);
    }

    @Override
    public Map<String, String> playerContext(String playerName) {
        // An empty map, not null, is returned for a player who is not online; getPlayerExact
        // matches only the full name, and the keys keep the order uuid, world, x, y, z.
        Map<String, String> context = new LinkedHashMap<>();
        Player player = server.getPlayerExact(playerName);
        if (player == null) return context;
        Location at = player.getLocation();
        context.put("uuid", player.getUniqueId().toString());
        context.put("world", at.getWorld().getName());
        context.put("x", String.valueOf(at.getX()));
        context.put("y", String.valueOf(at.getY()));
        context.put("z", String.valueOf(at.getZ()));
        return context;
    }

    @Override
    public SceneCapture sceneCapture(String playerName) {
        Player player = server.getPlayerExact(playerName);
        if (player == null) return null;
        Location at = player.getLocation();
        // The position is fixed now, but the blocks are counted only when the capture is called,
        // so they show the world at that later time around the earlier spot.
        return () -> scan(at);
    }

    @Override
    public Surroundings surroundings(String playerName) {
        Player player = server.getPlayerExact(playerName);
        return player == null ? null : scan(player.getLocation());
    }

    /** Counts the blocks within 2 blocks of the location's block. */
    private static Surroundings scan(Location at) {
        // Visits the 5 by 5 by 5 cube centred on the location's block, 125 blocks, and counts them
        // by lower-case material name; for example 60 stone and 65 air give {stone=60, air=65},
        // and the counts always sum to 125.
        World world = at.getWorld();
        Map<String, Integer> counts = new HashMap<>();
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    String id = world.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z)
                            .getType().name().toLowerCase(Locale.ROOT);
                    counts.merge(id, 1, Integer::sum);
                }
            }
        }
        return new Surroundings(counts);
    }

    @Override
    public CommandOutcome runCommand(String commandLine) {
        // The outcome takes dispatchCommand's boolean, and the output text is always empty because
        // the console's replies are not captured here.
        return CommandOutcome.of(server.dispatchCommand(server.getConsoleSender(), commandLine), "");
    }

    @Override
    public void broadcast(String text) {
        server.broadcastMessage(text);
    }

    @Override
    public void broadcastComponent(String json) {
        // The JSON is appended to "tellraw @a " unchanged and run as the console, so it must be a
        // valid text component.
        server.dispatchCommand(server.getConsoleSender(), "tellraw @a " + json);
    }

    @Override
    public String commandCatalogue(String only) {
        return BukkitCommandCatalogue.of(server, only);
    }

    @Override
    public String commandContinuations(String typed) {
        return BukkitCommandCatalogue.continuations(server, typed);
    }

    /**
     * A new mutable map on each call, which lets BukkitPlugin add its "stream" entry to it.
     */
    Map<String, String> capabilities() {
        Map<String, String> capabilities = new LinkedHashMap<>();
        capabilities.put("platform", server.getName());
        capabilities.put("version", server.getVersion());
        capabilities.put("plugin_version", plugin.getDescription().getVersion());
        return capabilities;
    }

    /** Ticks per second (at most 20), memory and players since the last sample. */
    PerformanceSample performance() {
        long now = System.nanoTime();
        double seconds = (now - sampledAt) / 1e9;
        sampledAt = now;
        // getAndSet(0) reads and restarts the count in one step, so no tick falls between two
        // samples; for example 5,940 ticks over 300 seconds gives 19.8 per second.
        int counted = ticks.getAndSet(0);
        Runtime runtime = Runtime.getRuntime();
        // No elapsed time gives null instead of dividing by zero, and the rate is capped at 20;
        // memory is shifted right by 20 bits into MiB, so 536,870,912 bytes becomes 512.
        return new PerformanceSample(seconds > 0 ? Math.min(20.0, counted / seconds) : null,
                (runtime.totalMemory() - runtime.freeMemory()) >> 20, runtime.maxMemory() >> 20,
                server.getOnlinePlayers().size());
    }
}
