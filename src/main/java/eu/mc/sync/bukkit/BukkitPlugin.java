/*
 * The plug-in's start: onEnable builds and starts every part in order and reports the start;
 * onDisable stops them under one deadline and delivers the stop record. Also runs /mcsync.
 */
package eu.mc.sync.bukkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import eu.mc.sync.logic.services.command.BanWatcher;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.LogTap;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.logic.services.status.CapabilityReporter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.StreamService;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * onEnable builds the parts so that each exists before the next needs it, and onDisable cancels
 * timers and watchers before the parts that deliver records, so nothing new is queued while they
 * drain.
 */
public final class BukkitPlugin extends JavaPlugin {

    /**
     * One Deadline made from this value is passed to both the stream stop and the interaction
     * shutdown, so together they wait about 5 seconds, not 5 each.
     */
    static final long STOP_MILLIS = 5_000L;

    BukkitPlatform platform;
    InteractionService interactions;
    private DiscordApi api;
    private LogTap tap;
    private DiscordMessageDispatcher dispatcher;
    StreamService stream;
    CapabilityReporter capabilities;
    private BanWatcher bans;
    BukkitEvents events;
    private BukkitTask performanceTask;
    private BukkitTask rankTask;

    @Override
    public void onEnable() {
        // Writes the default config.yml only when none exists, so the reads of api.url, debug and
        // proxy.server-name that follow find a file.
        saveDefaultConfig();
        platform = new BukkitPlatform(this);
        // HTML escaping is off so characters such as < and & stay as written, and both date-time
        // types are written with toString and read back with their parse method.
        Gson gson = new GsonBuilder().disableHtmlEscaping()
                .registerTypeAdapter(LocalDateTime.class, iso(LocalDateTime::parse))
                .registerTypeAdapter(ZonedDateTime.class, iso(ZonedDateTime::parse))
                .create();
        // The error state, connections and response reader are shared by DiscordApi and
        // StreamService, so both go through the same HTTP objects.
        ApiErrorState errorState = new ApiErrorState(platform);
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader reader = new HttpResponseReader();
        api = new DiscordApi(platform, errorState, gson, connections, reader);
        interactions = new InteractionService(platform, api);
        // A null name leaves the service in its default mode and makes BukkitEvents skip the
        // server-switch report on join.
        String proxyServer = BehindProxy.serverName(getConfig().getString("proxy.server-name"));
        if (proxyServer != null) {
            interactions.setBehindProxy(true);
            interactions.setProxyServerName(proxyServer);
        }
        ErrorReporter.install(interactions::handleErrorReport);
        // The handler is added to the root logger, so it sees the server's log records, and
        // onDisable removes it again; it comes after InteractionService because each line is
        // handed to it.
        tap = new LogTap(getLogger().getName(), interactions::handleConsoleLine);
        Logger.getLogger("").addHandler(tap);
        dispatcher = new DiscordMessageDispatcher(platform);
        RemoteCommandService commands = new RemoteCommandService(platform, api, tap);
        FileService files = new FileService(platform, api);
        stream = new StreamService(platform, errorState, gson, connections, reader, dispatcher, commands, files);
        stream.start();
        // The first supplier gives the platform's capabilities plus the stream state, the second
        // only the stream state; both read the state when called.
        capabilities = new CapabilityReporter(platform, () -> {
            Map<String, String> all = platform.capabilities();
            all.put("stream", stream.getState().name());
            return all;
        }, () -> Map.of("stream", stream.getState().name()), interactions::handleCapabilities);
        capabilities.start();
        // banned-players.json is taken from the server's world container.
        bans = new BanWatcher(new File(getServer().getWorldContainer(), "banned-players.json"), gson, interactions);
        bans.start();
        events = new BukkitEvents(getServer(), interactions, proxyServer);
        getServer().getPluginManager().registerEvents(events, this);
        // 200 ticks is 10 seconds at 20 ticks per second, used as both the first delay and the
        // period.
        rankTask = getServer().getScheduler().runTaskTimer(this, events::scanRanks, 200L, 200L);
        // The first performance report comes after 1,200 ticks (1 minute), then one every 6,000
        // ticks (5 minutes).
        performanceTask = getServer().getScheduler().runTaskTimer(this, this::reportPerformance, 60 * 20L, 5 * 60 * 20L);
        // The start is reported last, once the stream, watchers and listener are running.
        interactions.handleServerStart();
    }

    @Override
    public void onDisable() {
        // The deadline starts before any stop step, so the time spent cancelling and stopping also
        // counts against the 5 seconds.
        Deadline deadline = Deadline.in(STOP_MILLIS);
        performanceTask.cancel();
        rankTask.cancel();
        bans.stop();
        capabilities.stop();
        stream.stop(deadline);
        // The log handler is removed before the stop record is sent, so the shutdown's own log
        // lines are no longer relayed.
        Logger.getLogger("").removeHandler(tap);
        interactions.handleServerStop();
        // Runs last, after handleServerStop, so the stop record is among the ones delivered within
        // the deadline.
        interactions.shutdown(deadline);
    }

    void reportPerformance() {
        interactions.handlePerformance(platform.performance());
    }

    /**
     * nullSafe makes a JSON null read as null and a null value write as null, so write and read
     * only ever see real values; toString of these java.time types is ISO-8601 text, which their
     * parse methods accept.
     */
    private static <T> TypeAdapter<T> iso(Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parse.apply(in.nextString());
            }
        }.nullSafe();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes the server show the command's usage text.
        if (args.length == 0) return false;
        String word = args[0].toLowerCase(Locale.ROOT);
        // The words after the first are joined with single spaces; "/mcsync reply hello there"
        // gives word "reply" and rest "hello there".
        String rest = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Permission and sender checks come before the switch, so they are answered even when the
        // arguments are missing.
        if ((word.equals("connect") || word.equals("status")) && !sender.hasPermission("mcsync.admin")) {
            sender.sendMessage("You may not use /mcsync " + word + ".");
            return true;
        }
        if ((word.equals("link") || word.equals("reply")) && !(sender instanceof Player)) {
            sender.sendMessage("Only players can use /mcsync " + word + ".");
            return true;
        }
        switch (word) {
            case "connect":
                if (rest.isBlank()) return false;
                // Only the first word after "connect" is used as the code; any further words are
                // ignored, and "link" uses args[1] the same way.
                connect(sender, args[1]);
                return true;
            case "link":
                if (rest.isBlank()) return false;
                Player player = (Player) sender;
                interactions.handleLinkRequest(player.getName(), player.getUniqueId().toString(), args[1]);
                sender.sendMessage("Link request sent; finish it in Discord.");
                return true;
            case "reply":
                if (rest.isBlank()) return false;
                // A reply goes to the last message the dispatcher recorded; null means none has
                // arrived yet.
                String replyTo = dispatcher.lastReplyId();
                if (replyTo == null) {
                    sender.sendMessage("There is no Discord message to reply to.");
                } else {
                    interactions.handleReply(sender.getName(), rest, replyTo);
                }
                return true;
            case "status":
                sender.sendMessage("Stream: " + stream.getState() + ", connects: " + stream.connectCount()
                        + ", skipped events: " + stream.skippedEvents());
                return true;
            default:
                return false;
        }
    }

    /** Trades the code for a token off the main thread, saves it and connects the stream. */
    private void connect(CommandSender sender, String code) {
        // api.connect is a network call, so it runs on its own thread to keep the server's main
        // thread free.
        DaemonThreads.thread("connect", () -> {
            String token = api.connect(code);
            if (token == null) {
                sender.sendMessage("The relay did not accept that code.");
                return;
            }
            // The lock on the plug-in serialises the config write and save when two connects
            // finish at once.
            synchronized (this) {
                getConfig().set("api.token", token);
                saveConfig();
            }
            // The new token is set before reconnecting so the stream connects with it, and the
            // capabilities are reported soon after.
            platform.setApiToken(token);
            stream.reconnect();
            capabilities.reportSoon();
            sender.sendMessage("Connected: the token is saved in config.yml.");
        }).start();
    }
}
