/*
 * Stand-in game server (not a real one): loads the plug-in that plugin.yml on the class path names,
 * ticks a "Server thread" 20 times a second and runs console lines, from stdin or from tests.
 */
package standin;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.advancement.AdvancementDisplayType;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, BukkitScheduler, PluginManager {

    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
    }

    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final World world = new FlatWorld();
    private final Map<String, Body> online = new ConcurrentHashMap<>();
    /** True permissions by lower-case player name, as the lp command sets them. */
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> bans = new TreeMap<>();
    private final Map<String, Command> commands = new TreeMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long ticks;
    private JavaPlugin plugin;

    public StandInServer(File folder) {
        this.folder = folder;
        command("say", "/say <message>", (sender, args) -> broadcastMessage("[" + sender.getName() + "] " + String.join(" ", args)));
        command("list", "/list", (sender, args) -> sender.sendMessage("There are " + online.size()
                + " players online: " + online.values().stream().map(Body::getName).collect(Collectors.joining(", "))));
        command("tellraw", "/tellraw <targets> <message>", (sender, args) -> LOG.info("[tellraw "
                + String.join(" ", args) + "]"));
        command("tp", "/tp <player> <x> <y> <z>", (sender, args) -> player("player " + args[0] + " move " + args[1] + " " + args[2] + " " + args[3]));
        command("ban", "/ban <player> [reason]", (sender, args) -> ban(sender, args[0], Map.of("uuid", uuid(args[0]).toString(),
                "name", args[0], "source", sender.getName(), "expires", "forever",
                "reason", args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.")));
        command("pardon", "/pardon <player>", (sender, args) -> ban(sender, args[0], null));
        command("lp", "/lp user <player> parent add|remove <group>", (sender, args) -> luckPerms(sender, args));
        command("stop", "/stop", (sender, args) -> {
            plugin.setEnabled(false);
            running = false;
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && server.running; line = in.readLine()) {
            if (!line.isBlank()) server.execute(line.trim());
        }
        server.stop();
    }

    /** Starts the server thread and enables the plug-in on it. */
    public void start() throws Exception {
        thread.start();
        onMainThread(() -> {
            try {
                load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load the plug-in", e);
            }
        });
    }

    public void stop() throws Exception {
        if (running) execute("stop");
        thread.join();
    }

    /** Runs one console line on the server thread and returns once it ran. */
    public void execute(String line) throws Exception {
        onMainThread(() -> {
            if (line.startsWith("player ")) player(line);
            else dispatchCommand(console, line);
        });
    }

    public void onMainThread(Runnable action) throws Exception {
        FutureTask<Void> done = new FutureTask<>(action, null);
        tasks.add(new Task(done, 0, 0));
        done.get();
    }

    @SuppressWarnings("unchecked")
    private void load() throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(folder, "plugins/" + name));
        ((Map<String, Map<String, String>>) yml.getOrDefault("commands", Map.of())).forEach((label, spec) ->
                commands.put(label, new PluginCommand(label, spec.get("description"), spec.get("usage"), plugin)));
        LOG.info("Enabling " + name + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
    }

    private void loop() {
        while (running) {
            long tick = ++ticks;
            for (Task task : tasks) {
                if (task.due > tick) continue;
                if (task.period > 0) task.due = tick + task.period; else tasks.remove(task);
                try {
                    task.run.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "A task failed", e);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Console lines still waiting are refused rather than left hanging.
        tasks.forEach(task -> {
            if (task.run instanceof FutureTask) ((FutureTask<?>) task.run).cancel(false);
        });
    }

    /** The console's "player <name> join|quit|chat|die|advance|move|run …" lines. */
    private void player(String line) {
        String[] words = line.split(" ", 4);
        String name = words[1];
        String rest = words.length > 3 ? words[3] : "";
        String[] args = rest.split(" ");
        Body body = online.get(name.toLowerCase());
        switch (words.length > 2 ? words[2] : "") {
            case "join":
                body = new Body(name);
                online.put(name.toLowerCase(), body);
                LOG.info(name + " joined the game");
                callEvent(new PlayerJoinEvent(body, name + " joined the game"));
                return;
            case "quit":
                callEvent(new PlayerQuitEvent(body, name + " left the game"));
                online.remove(name.toLowerCase());
                LOG.info(name + " left the game");
                return;
            case "chat":
                LOG.info("<" + name + "> " + rest);
                // This event is fired on the server thread with its async flag false, whereas a
                // real server fires chat from players on a separate thread with the flag true, so
                // handlers that check the thread or the flag behave differently here.
                callEvent(new AsyncPlayerChatEvent(false, body, rest));
                return;
            case "die":
                body.lastDamage = new EntityDamageEvent(EntityDamageEvent.DamageCause.valueOf(args[0].toUpperCase()));
                body.killer = args.length > 1 ? new Body(args[1]) : null;
                String message = body.killer != null ? name + " was slain by " + args[1] : name + " died (" + args[0] + ")";
                LOG.info(message);
                callEvent(new PlayerDeathEvent(body, message));
                return;
            case "advance":
                String[] key = rest.split(" ", 2);
                LOG.info(name + " has made the advancement " + key[0]);
                callEvent(new PlayerAdvancementDoneEvent(body, new Unlock(key[0], key.length > 1 ? key[1].split("\\|") : null)));
                return;
            case "move":
                body.location = new Location(world, Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
                return;
            case "run":
                dispatchCommand(body, rest);
                return;
            default:
                LOG.warning("Usage: player <name> join|quit|chat <text>|die <CAUSE> [killer]|advance <key> [title|description|icon|frame]|move <x> <y> <z>|run <command>");
        }
    }

    private void ban(CommandSender sender, String name, Map<String, String> entry) {
        if (entry == null) bans.remove(name.toLowerCase()); else bans.put(name.toLowerCase(), entry);
        try {
            Files.writeString(new File(folder, "banned-players.json").toPath(),
                    new GsonBuilder().setPrettyPrinting().create().toJson(bans.values()));
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not save the bans", e);
        }
        sender.sendMessage(entry == null ? "Unbanned " + name : "Banned " + name + ": " + entry.get("reason"));
        if (entry != null && online.containsKey(name.toLowerCase())) player("player " + name + " quit");
    }

    /** Answers "lp user <name> parent add|remove <group>" from its own thread, as that plug-in does. */
    private void luckPerms(CommandSender sender, String[] args) {
        if (args.length != 5 || !args[0].equals("user") || !args[2].equals("parent")) {
            sender.sendMessage("Usage: /lp user <player> parent add|remove <group>");
            return;
        }
        Thread worker = new Thread(() -> {
            Set<String> granted = permissions.computeIfAbsent(args[1].toLowerCase(), name -> ConcurrentHashMap.newKeySet());
            boolean add = args[3].equals("add");
            if (add) granted.add("group." + args[4]); else granted.remove("group." + args[4]);
            LOG.info("[LP] " + args[1] + (add ? " now inherits permissions from " : " no longer inherits permissions from ") + args[4] + ".");
            LOG.info("[LP] LOG > (" + sender.getName() + ") [U] (" + args[1] + ") parent " + args[3] + " " + args[4]);
        }, "luckperms-command-executor");
        worker.start();
    }

    private void command(String label, String usage, Action action) {
        Command command = new Command(label, "The " + label + " command.", usage) {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                // The permission set on the command below is never tested before the action runs,
                // so in this stub any sender, including a player line's "run", can use say, ban,
                // lp or stop; a real server refuses senders that lack the vanilla command
                // permissions.
                try {
                    action.run(sender, args);
                } catch (RuntimeException e) {
                    sender.sendMessage("Usage: " + usage);
                }
                return true;
            }
        };
        command.setPermission("minecraft.command." + label);
        commands.put(label, command);
    }

    private interface Action {
        void run(CommandSender sender, String[] args);
    }

    /** The command map that the plug-in's catalogue reads: this server keeps it itself. */
    public Object getCommandMap() {
        return this;
    }

    public Map<String, Command> getKnownCommands() {
        return commands;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            LOG.warning("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public HelpMap getHelpMap() {
        List<HelpTopic> topics = new ArrayList<>();
        commands.values().forEach(command -> topics.add(new HelpTopic() {
            {
                name = "/" + command.getName();
                shortText = command.getDescription();
                fullText = "Usage: " + command.getUsage().replace("<command>", command.getName());
            }

            @Override
            public boolean canSee(CommandSender player) {
                return command.testPermissionSilent(player);
            }
        }));
        return () -> topics;
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.0 (stand-in)"; }
    @Override public Logger getLogger() { return LOG; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public File getWorldContainer() { return folder; }

    @Override
    public int broadcastMessage(String message) {
        // The message only goes to the log and no player's sendMessage is called, unlike Bukkit,
        // which delivers it to each online player holding the broadcast permission; the count
        // returned is simply the number online, not the number of recipients.
        LOG.info(message);
        return online.size();
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskTimer(owner, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // This stub throws IllegalStateException here, while Bukkit throws
        // IllegalPluginAccessException for a disabled plug-in, so code catching that type will not
        // see this failure.
        if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task scheduled = new Task(task, ticks + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, and the priority and ignoreCancelled settings of
        // EventHandler are ignored, so handlers run in the order they were registered; Bukkit also
        // picks up the class's own non-public handler methods and orders calls by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugin != null && plugin.getDescription().getName().equals(name) ? plugin : null;
    }

    @Override
    public void callEvent(Event event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private final class Task implements BukkitTask {
        final Runnable run;
        long due;
        final long period;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    /** Stone, dirt, grass at y 64, air above, and a lava pool beside the spawn. */
    private static final class FlatWorld implements World {
        @Override public String getName() { return "world"; }

        @Override
        public Block getBlockAt(int x, int y, int z) {
            Material type = y > 64 ? Material.AIR : y < 61 ? Material.STONE : y < 64 ? Material.DIRT
                    : x >= 1 && x <= 3 && z >= 1 && z <= 3 ? Material.LAVA : Material.GRASS_BLOCK;
            return () -> type;
        }
    }

    private static final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { LOG.info(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
    }

    /** A player; tests may move it anywhere, even to no world. */
    public final class Body implements Player {
        private final String name;
        public volatile Location location = new Location(world, 0.5, 65, 0.5);
        volatile EntityDamageEvent lastDamage;
        volatile Player killer;

        Body(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid(name); }
        @Override public Location getLocation() { return location; }
        @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
        @Override public Player getKiller() { return killer; }
        @Override public void sendMessage(String message) { LOG.info("[to " + name + "] " + message); }
        /**
         * Only strings the lp command added, which are always "group.<name>", count as granted, so
         * every other permission check is false even for permissions whose default would grant
         * them on Bukkit; there are no operators and no defaults in this stub.
         */
        @Override public boolean hasPermission(String permission) { return granted().contains(permission); }

        @Override
        public Set<PermissionAttachmentInfo> getEffectivePermissions() {
            return granted().stream().map(permission -> new PermissionAttachmentInfo(permission, true)).collect(Collectors.toSet());
        }

        private Set<String> granted() {
            return permissions.getOrDefault(name.toLowerCase(), Set.of());
        }
    }

    /** An advancement with its display: "title|description|icon|frame", or none. */
    private static final class Unlock implements Advancement, AdvancementDisplay {
        private final NamespacedKey key;
        private final String[] display;

        Unlock(String key, String[] display) {
            this.key = NamespacedKey.fromString(key);
            this.display = display;
        }

        private String part(int index) {
            return display.length > index && !display[index].isBlank() ? display[index].trim() : null;
        }

        @Override public NamespacedKey getKey() { return key; }
        @Override public AdvancementDisplay getDisplay() { return display == null ? null : this; }
        @Override public String getTitle() { return part(0); }
        @Override public String getDescription() { return part(1); }
        @Override public ItemStack getIcon() { return part(2) == null ? null : new ItemStack(Material.valueOf(part(2).toUpperCase())); }
        @Override public AdvancementDisplayType getType() { return AdvancementDisplayType.valueOf(part(3) == null ? "TASK" : part(3).toUpperCase()); }
    }
}
