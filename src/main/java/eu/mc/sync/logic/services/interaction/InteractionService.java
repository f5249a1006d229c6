/*
 * Turns server, player, moderation, chat and performance events into InteractionTO records and
 * hands them to a BatchService for delivery. Every record passes through queue, which, when the
 * server sits behind a proxy, drops the types BehindProxy does not forward and tags the rest with
 * the proxy server name. Player events are queued through SceneWaits keyed by the player name.
 * Deaths and advancements can first gain a rendered shot id and a surroundings snapshot, taken
 * synchronously, reused from SceneBudget, or captured asynchronously through SceneWaits. Both
 * shutdown paths flush SceneWaits before the batch service is shut down.
 */
package eu.mc.sync.logic.services.interaction;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.DeathDetails;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.console.Credentials;
import eu.mc.sync.logic.services.files.EventShotRequest;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.general.TimestampService;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.logic.services.scene.SceneBudget;
import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.SceneRequests;
import eu.mc.sync.logic.services.scene.SceneWaits;
import eu.mc.sync.logic.services.scene.Surroundings;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class InteractionService {
    /**
     * Used as the player name on records that belong to the server rather than a player.
     */
    private static final String SERVER = "Server";

    private final BatchService batchService;
    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final SceneWaits scenes;
    /**
     * Decides when a surroundings snapshot can be reused for the same player and place, and
     * whether a new scan is allowed.
     */
    private final SceneBudget sceneBudget = new SceneBudget();
    private volatile boolean behindProxy;
    private volatile String proxyServerName;

    public InteractionService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        this.api = api;
        this.batchService = new BatchService(api, platform);
        // Bridges SceneWaits to the platform: follow-up work runs on the next server tick, and
        // read failures only go to the debug log.
        this.scenes = new SceneWaits(new SceneWaits.Ticks() {
            @Override
            public boolean runNextTick(Runnable task) {
                return InteractionService.this.platform.runNextTick(task);
            }
        }, new SceneWaits.Failures() {
            @Override
            public void failed(Throwable cause) {
                InteractionService.this.platform.logDebug(
                        "Could not read the blocks around a player: " + cause);
            }
        });
    }

    public void setBehindProxy(boolean behindProxy) {
        this.behindProxy = behindProxy;
    }

    public void setProxyServerName(String proxyServerName) {
        // Stored after normalising through BehindProxy.serverName; queue reads it on every call
        // while behind a proxy.
        this.proxyServerName = BehindProxy.serverName(proxyServerName);
    }

    private void queue(InteractionTO interaction) {
        // Behind a proxy, types that BehindProxy does not forward are silently dropped, and the
        // ones kept are tagged with the proxy server name.
        if (behindProxy) {
            if (!BehindProxy.forwards(interaction.getInteractionType())) {
                return;
            }
            interaction = BehindProxy.tagged(interaction, proxyServerName);
        }

        batchService.queueInteraction(interaction);
    }

    private void queueOf(final String player, final InteractionTO interaction) {
        // The queueing step is handed to SceneWaits for this player instead of running at once.
        scenes.then(player, new Runnable() {
            @Override
            public void run() {
                queue(interaction);
            }
        });
    }

    private Map<String, String> contextOf(String player) {
        try {
            return platform.playerContext(player);
        } catch (RuntimeException e) {
            contextFailed(e);
            return Collections.emptyMap();
        }
    }

    /**
     * Remembers each distinct failure kind, built from the exception class and its top stack
     * frame, so each cause is logged and reported only once.
     */
    private final Set<String> contextFailures =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final int MAX_CONTEXT_FAILURES = 32;

    private void contextFailed(RuntimeException e) {
        StackTraceElement[] frames = e.getStackTrace();
        String kind = e.getClass().getName()
                + (frames.length > 0 ? " at " + frames[0] : "");
        // Once 32 kinds are stored, no new kind is logged; a kind already present is skipped
        // because add returns false.
        if (contextFailures.size() >= MAX_CONTEXT_FAILURES || !contextFailures.add(kind)) {
            return;
        }
        platform.logInfo("Could not read the player context of an event, "
                + "which goes out without it (logged once per cause): " + e);
        ErrorReporter.capture("player_context", e);
    }

    public BatchService batchService() {
        return batchService;
    }

    public void handleServerStart() {
        queue(new InteractionTO(SERVER, TimestampService.get(), "server_start", "started"));
    }

    public void handleServerStop() {
        // Pending scene waits are flushed before the stop record is queued.
        scenes.flush();
        queue(new InteractionTO(SERVER, TimestampService.get(), "server_stop", "stopped"));
    }

    public void handleRankChange(String playerName, List<String> groups) {
        // Groups are sent as one comma-joined message, for example ["admin", "vip"] becomes
        // "admin,vip".
        queue(new InteractionTO(playerName, TimestampService.get(), "rank_changed", String.join(",", groups)));
    }

    public void handleConsoleLine(String level, String message) {
        // A missing level is sent as "WARNING", and the line is passed through
        // Credentials.redactLine before it is queued.
        queue(new InteractionTO(level == null ? "WARNING" : level, TimestampService.get(),
                "console", Credentials.redactLine(message)));
    }

    /**
     * Queues the capabilities of this server directly; behind a proxy nothing is sent.
     *
     * @return the result of queueing, or true when behind a proxy
     */
    public boolean handleCapabilities(Map<String, String> capabilities) {
        if (behindProxy) {
            return true;
        }
        // Goes straight to the batch service, bypassing queue, so the record is never tagged with
        // a proxy name and the caller gets the queueing result.
        return batchService.queueInteraction(
                new InteractionTO(SERVER, TimestampService.get(), "server_hello", "capabilities", capabilities));
    }

    public void handleErrorReport(Map<String, String> report) {
        queue(new InteractionTO(SERVER, TimestampService.get(), "error_report", "error",
                report));
    }

    /**
     * Queues a performance sample; an absent or empty sample is skipped.
     */
    public void handlePerformance(PerformanceSample sample) {
        if (sample == null || sample.isEmpty()) return;
        queue(new InteractionTO(SERVER, TimestampService.get(), "server_performance", "performance", sample.toMeta()));
    }

    public void handleLinkRequest(String playerName, String uuid, String code) {
        Map<String, String> meta = new LinkedHashMap<>();
        // The uuid is trimmed and left out when blank; a null code becomes an empty message.
        if (uuid != null && !uuid.trim().isEmpty()) meta.put("uuid", uuid.trim());
        queue(new InteractionTO(playerName, TimestampService.get(), "link_request",
                code == null ? "" : code.trim(), meta));
    }

    public void handleBan(BanEntry ban) {
        Map<String, String> meta = new LinkedHashMap<>();
        putIfPresent(meta, "uuid", ban.getUuid());
        putIfPresent(meta, "source", ban.getSource());
        // "expires" is always present and is empty when the ban has no expiry, while uuid and
        // source are left out when blank.
        meta.put("expires", ban.getExpires() == null ? "" : ban.getExpires());
        String reason = ban.getReason() == null ? "" : ban.getReason().trim();
        // A blank reason is replaced by "banned", so the message is never empty.
        queue(new InteractionTO(ban.getName(), TimestampService.get(), "ban",
                reason.isEmpty() ? "banned" : reason, meta));
    }

    public void handlePardon(BanEntry ban) {
        Map<String, String> meta = new LinkedHashMap<>();
        putIfPresent(meta, "uuid", ban.getUuid());
        queue(new InteractionTO(ban.getName(), TimestampService.get(), "pardon", "pardoned", meta));
    }

    private static Map<String, String> withDetails(Map<String, String> context,
                                                   DeathDetails details) {
        Map<String, String> meta = new LinkedHashMap<>(context);
        // Detail keys are written after the context, so a detail wins over a context entry with
        // the same key.
        meta.putAll(details.toMeta());
        return meta;
    }

    /**
     * Queues a death or advancement, trying to attach surroundings first. Kinds SceneRequests does
     * not want go out unchanged. Otherwise a shot is ordered, and a recent snapshot for the same
     * player and place is reused when one exists. If the scan budget is spent, the record goes out
     * without surroundings.
     */
    private void queueWithSurroundings(final Map<String, String> meta,
                                       String kind, final String player, final Interaction interaction) {
        if (!SceneRequests.wants(kind)) {
            queueOf(player, interaction.with(meta));
            return;
        }
        orderShot(meta, kind);
        final String place = SceneBudget.placeOf(meta);
        String recent = sceneBudget.reuse(player, place);
        if (recent != null) {
            meta.put("surroundings", recent);
            queueOf(player, interaction.with(meta));
            return;
        }
        if (!sceneBudget.tryScan()) {
            queueOf(player, interaction.with(meta));
            return;
        }
        SceneCapture capture = null;
        try {
            // A null capture means the platform offers no asynchronous capture: the surroundings
            // are read synchronously and stored in the budget. A thrown error leaves capture null,
            // so the record is still queued, without surroundings.
            capture = platform.sceneCapture(player);
            if (capture == null) {
                putSurroundings(meta, platform.surroundings(player));
                sceneBudget.remember(player, place, meta.get("surroundings"));
            }
        } catch (RuntimeException | LinkageError e) {
            platform.logDebug("Could not read the blocks around " + player + ": " + e);
        }
        if (capture == null) {
            queueOf(player, interaction.with(meta));
            return;
        }
        // The callback fills the shared meta map, remembers the snapshot for reuse and queues
        // directly with queue rather than through queueOf.
        scenes.capture(player, capture, new SceneWaits.Done() {
            @Override
            public void done(Surroundings surroundings) {
                putSurroundings(meta, surroundings);
                sceneBudget.remember(player, place, meta.get("surroundings"));
                queue(interaction.with(meta));
            }
        });
    }

    private void orderShot(Map<String, String> meta, String kind) {
        if (api == null || !SceneRequests.wantsRender(kind)) {
            return;
        }
        try {
            String uuid = meta.get("uuid");
            // No shot is ordered without a uuid; a returned id is stored under "sceneShot".
            if (uuid == null) return;
            String shotId = api.eventShot(new EventShotRequest(kind, uuid,
                    meta.get("world"), number(meta.get("x")), number(meta.get("y")),
                    number(meta.get("z")), 0f, 0f, SceneRequests.radius(kind)));
            if (shotId != null) meta.put("sceneShot", shotId);
        } catch (RuntimeException | LinkageError e) {
            platform.logDebug("Could not order the image of an event: " + e);
        }
    }

    /**
     * A null or unparsable coordinate counts as 0, for example " 64.5 " parses to 64.5 and "abc"
     * to 0.
     */
    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void putSurroundings(Map<String, String> meta,
                                        Surroundings surroundings) {
        if (surroundings != null) meta.put("surroundings", surroundings.toJson());
    }

    /**
     * Holds the fixed fields of a record whose metadata is completed later, so with() can build
     * the final InteractionTO once surroundings are known.
     */
    private static final class Interaction {
        private final String player;
        private final ZonedDateTime timestamp;
        private final String type;
        private final String message;

        Interaction(String player, ZonedDateTime timestamp, String type, String message) {
            this.player = player;
            this.timestamp = timestamp;
            this.type = type;
            this.message = message;
        }

        InteractionTO with(Map<String, String> meta) {
            return new InteractionTO(player, timestamp, type, message, meta);
        }
    }

    /**
     * Values are trimmed before they are stored; null or blank values add no key.
     */
    private static void putIfPresent(Map<String, String> meta, String key, String value) {
        if (value != null && !value.trim().isEmpty()) meta.put(key, value.trim());
    }

    public void handleJoin(PlayerJoinEvent event) {
        InteractionTO interaction = new InteractionTO(event.getPlayerName(),
                TimestampService.get(), "join", "joined the server",
                event.getContext() != null ? event.getContext() : contextOf(event.getPlayerName()));
        queueOf(event.getPlayerName(), interaction);
    }

    public void handleQuit(PlayerQuitEvent event) {
        InteractionTO interaction = new InteractionTO(event.getPlayerName(),
                TimestampService.get(), "leave", "left the server", contextOf(event.getPlayerName()));
        queueOf(event.getPlayerName(), interaction);
    }

    public void handleServerSwitch(String player, String uuid, String from, String to) {
        Map<String, String> meta = new LinkedHashMap<>();
        putIfPresent(meta, "uuid", uuid);
        putIfPresent(meta, "from", from);
        putIfPresent(meta, "server", to);
        // The destination becomes the message (empty when null) and is also stored under "server".
        queueOf(player, new InteractionTO(player, TimestampService.get(), "server_switch",
                to == null ? "" : to, meta));
    }

    public void handleDeath(PlayerDeathEvent event) {
        Map<String, String> meta = withDetails(
                contextOf(event.getPlayerName()), event.getDetails());
        queueWithSurroundings(meta, "death", event.getPlayerName(), new Interaction(event.getPlayerName(),
                TimestampService.get(), "death", event.getDeathMessage()));
    }

    public void handleChat(ChatEvent event) {
        InteractionTO interaction = new InteractionTO(event.getPlayerName(),
                TimestampService.get(), "message", event.getMessage(),
                contextOf(event.getPlayerName()));
        queueOf(event.getPlayerName(), interaction);
    }

    public void handleReply(String player, String text, String discordId) {
        Map<String, String> meta = new LinkedHashMap<>(contextOf(player));
        putIfPresent(meta, "reply_to", discordId);
        queueOf(player, new InteractionTO(player, TimestampService.get(), "message", text, meta));
    }

    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        // Recipe unlocks are advancements too, but they are never queued.
        if (AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey())) {
            return;
        }
        // The message is the translatable key built from the advancement key, while the raw key
        // goes into the metadata.
        String translatableKey = AdvancementKeyTranslationService.translateToTranslatableKey(event.getAdvancementKey());

        Map<String, String> meta = new LinkedHashMap<>(contextOf(event.getPlayerName()));
        putIfPresent(meta, "advancement", event.getAdvancementKey());
        putAdvancementDisplay(meta, event);
        queueWithSurroundings(meta, "advancement", event.getPlayerName(), new Interaction(event.getPlayerName(),
                TimestampService.get(), "advancement", translatableKey));
    }

    /**
     * Matches § with an optional colour or format character in either case, so a lone trailing §
     * is also removed.
     */
    private static final Pattern FORMATTING_CODE =
            Pattern.compile("(?i)§[0-9a-fk-orx]?");

    /** Upper bound on the length of an advancement title or description. */
    static final int ADVANCEMENT_TEXT_LIMIT = 200;

    /** Files the display fields of the advancement, dropping whatever normalizing blanks out. */
    static void putAdvancementDisplay(Map<String, String> meta, PlayerAdvancementDoneEvent event) {
        putIfPresent(meta, "advancement_title", advancementText(event.getTitle()));
        putIfPresent(meta, "advancement_title_key", event.getTitleKey());
        putIfPresent(meta, "advancement_description", advancementText(event.getDescription()));
        putIfPresent(meta, "advancement_description_key", event.getDescriptionKey());
        putIfPresent(meta, "advancement_icon", advancementIcon(event.getIcon()));
        putIfPresent(meta, "advancement_frame", advancementFrame(event.getFrame()));
    }

    /**
     * Strips formatting codes, collapses whitespace and cuts the text to the limit without splitting a surrogate pair.
     */
    static String advancementText(String text) {
        if (text == null) {
            return null;
        }
        // For example "§6Diamonds!\n  Get one" becomes "Diamonds! Get one".
        String plain = FORMATTING_CODE.matcher(text).replaceAll("").replaceAll("\\s+", " ").trim();
        if (plain.length() > ADVANCEMENT_TEXT_LIMIT) {
            int end = ADVANCEMENT_TEXT_LIMIT;
            // If the 200th char is a high surrogate, the cut moves back one so the pair stays
            // whole; the trim after the cut can make the result shorter still.
            if (Character.isHighSurrogate(plain.charAt(end - 1))) {
                end--;
            }
            plain = plain.substring(0, end).trim();
        }
        return plain;
    }

    /**
     * Passes through a value that is a lowercase identifier in the game's shape, adding the minecraft namespace when
     * none is given, and drops air and everything else.
     */
    static String advancementIcon(String icon) {
        if (icon == null) {
            return null;
        }
        String id = icon.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty() || id.equals("minecraft:air") || id.equals("air")) {
            return null;
        }
        // Only ids made of lowercase letters, digits and _ . - (plus / in the path) with at most
        // one namespace pass: "Diamond_Sword" becomes "minecraft:diamond_sword", "mymod:Gem"
        // becomes "mymod:gem", and "bad id!" is dropped.
        if (!id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
            return null;
        }
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    static String advancementFrame(String frame) {
        if (frame == null) {
            return null;
        }
        String name = frame.trim().toLowerCase(Locale.ROOT);
        // Only the three frame names are kept, lowercased; anything else yields null, and
        // putIfPresent then adds no key.
        return name.equals("task") || name.equals("goal") || name.equals("challenge") ? name : null;
    }

    public void shutdown() {
        // Scene waits are flushed before the batch service shuts down; the overload below does the
        // same but passes its deadline to the batch shutdown.
        scenes.flush();
        batchService.shutdown();
    }

    public void shutdown(Deadline deadline) {
        scenes.flush();
        batchService.shutdown(deadline);
    }
}
