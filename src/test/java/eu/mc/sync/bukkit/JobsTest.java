/* One test a job of ../shared/JOBS.md, each through the stand-in server, the plug-in and the relay. */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.rest.stream.StreamState;

import java.nio.file.Files;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Each test builds a fresh Harness, with Steve already joined. Records are read from the requests
 * the relay logged, and the lookups wait up to 20 s for them.
 */
class JobsTest {

    private Harness h;

    @BeforeEach
    void start() throws Exception {
        h = new Harness();
        h.server.execute("player Steve join");
    }

    @AfterEach
    void stop() throws Exception {
        h.close();
    }

    /**
     * A missing meta object or key ends in a NullPointerException, which fails the test.
     */
    private static String meta(JsonObject record, String key) {
        return record.getAsJsonObject("meta").get(key).getAsString();
    }

    private void push(String json) {
        h.relay.push(JsonParser.parseString(json).getAsJsonObject());
    }

    /** The body the relay got on a path, as JSON. */
    private JsonObject answer(String path) {
        // The trailing space keeps a wait for "/api/v1/files/f1" from matching
        // "/api/v1/files/f10".
        String line = h.request("POST " + path + " ");
        // The logged line is "POST path body", so the JSON body is taken from the first '{'.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    private String text(String requestId) {
        return answer("/api/v1/files/" + requestId).get("text").getAsString();
    }

    /**
     * count does not wait; it sees only what the relay got so far, so each caller first awaits a
     * record of that type.
     */
    private long count(String type) {
        return h.records().filter(r -> r.get("interactionType").getAsString().equals(type)).count();
    }

    @Test
    void startAndStop() throws Exception {
        h.record("server_start");
        h.server.stop();
        // Counting straight after stop, without waiting, expects the server_stop record to reach
        // the relay before stop returns, and exactly once.
        assertEquals(1, count("server_stop"));
    }

    @Test
    void joinsAndLeaves() throws Exception {
        JsonObject join = h.record("join");
        assertEquals("world", meta(join, "world"));
        assertEquals("0.5/65.0/0.5", meta(join, "x") + "/" + meta(join, "y") + "/" + meta(join, "z"));
        // 36 characters is the hyphenated text form of a UUID.
        assertEquals(36, meta(join, "uuid").length());
        h.server.execute("player Steve quit");
        assertEquals("Steve", h.record("leave").get("player").getAsString());
    }

    @Test
    void chat() throws Exception {
        h.server.execute("player Steve chat hello");
        assertEquals("hello", h.record("message").get("message").getAsString());
    }

    @Test
    void deaths() throws Exception {
        h.server.execute("player Steve die LAVA Alex");
        JsonObject death = h.record("death");
        assertEquals("LAVA/Alex/shot-1", meta(death, "cause") + "/" + meta(death, "killer") + "/" + meta(death, "sceneShot"));
        assertTrue(meta(death, "surroundings").contains("\"lava\":"), meta(death, "surroundings"));
    }

    @Test
    void advancements() throws Exception {
        h.server.execute("player Steve advance minecraft:recipes/misc/charcoal");
        // The second advancement passes title, description, icon and frame split by '|'. The test
        // expects the § colour code gone from the title and the icon to gain the minecraft:
        // namespace.
        h.server.execute("player Steve advance minecraft:story/mine_diamond §bDiamonds!|Acquire diamonds|diamond|task");
        JsonObject done = h.record("advancement");
        assertEquals("advancements.story.mine_diamond.title", done.get("message").getAsString());
        assertEquals("Diamonds! Acquire diamonds minecraft:diamond task", meta(done, "advancement_title") + " "
                + meta(done, "advancement_description") + " " + meta(done, "advancement_icon") + " " + meta(done, "advancement_frame"));
        // The recipes advancement ran first, so a count of 1 shows it produced no record.
        assertEquals(1, count("advancement"));
    }

    @Test
    void bansAndPardons() throws Exception {
        h.server.execute("ban Steve griefing");
        JsonObject ban = h.record("ban");
        assertEquals("griefing", ban.get("message").getAsString());
        // A ban given without a duration is expected to send an empty expires.
        assertEquals("", meta(ban, "expires"));
        h.server.execute("pardon Steve");
        assertEquals("Steve", h.record("pardon").get("player").getAsString());
    }

    @Test
    void rankChanges() throws Exception {
        h.server.execute("lp user Steve parent add vip");
        // Waiting for the permission plug-in's answer before scanning ensures the scan sees the
        // new parent group.
        h.logged("now inherits");
        h.server.onMainThread(h.plugin.events::scanRanks);
        assertEquals("vip", h.record("rank_changed").get("message").getAsString());
    }

    @Test
    void consoleWarningsAreRedacted() throws Exception {
        h.server.execute("token=abc");
        // "token=abc" is an unknown command, and its console warning is expected to reach the
        // relay with the value after "token=" masked.
        assertEquals("Unknown command: token=***", h.record("console").get("message").getAsString());
    }

    @Test
    void performance() throws Exception {
        h.server.onMainThread(h.plugin::reportPerformance);
        JsonObject sample = h.record("server_performance");
        // Steve, joined in start, is the one player counted.
        assertEquals("1", meta(sample, "players"));
        assertTrue(Double.parseDouble(meta(sample, "tps")) > 0);
    }

    @Test
    void capabilities() {
        h.plugin.capabilities.reportSoon();
        JsonObject hello = h.record("server_hello");
        assertEquals("StandIn/CONNECTED", meta(hello, "platform") + "/" + meta(hello, "stream"));
    }

    @Test
    void errorReports() throws Exception {
        ((StandInServer.Body) h.server.getPlayerExact("Steve")).location = new Location(null, 0, 0, 0);
        h.server.execute("player Steve chat hello");
        JsonObject report = h.record("error_report");
        assertEquals("player_context", meta(report, "area"));
        assertTrue(meta(report, "error").startsWith("java.lang.NullPointerException"));
    }

    @Test
    void discordChatInGame() {
        // A number where text belongs is expected to be logged and skipped, while the events after
        // it are still handled.
        push("{\"type\":\"message\",\"message\":7}");
        h.logged("message without readable text");
        push("{\"type\":\"message\",\"message\":\"hi from Discord\"}");
        // An event with a component is expected to run tellraw for all players with that JSON, not
        // to log the plain text.
        push("{\"type\":\"message\",\"message\":\"hi\",\"component\":\"{\\\"text\\\":\\\"hi\\\"}\"}");
        h.logged("hi from Discord");
        h.logged("[tellraw @a {\"text\":\"hi\"}]");
    }

    @Test
    void remoteConsoleCommands() {
        push("{\"type\":\"command\",\"commandId\":\"c1\",\"command\":\"say hi\",\"issuedBy\":\"Alex\"}");
        push("{\"type\":\"command\",\"commandId\":\"c2\",\"command\":\"lp user Steve parent add vip\"}");
        // An issuedAt of 1000 is expected to be refused as expired, answered with success false.
        push("{\"type\":\"command\",\"commandId\":\"c3\",\"command\":\"say old\",\"signature\":{\"issuedAt\":1000}}");
        assertEquals("[CONSOLE] hi", answer("/api/v1/commands/c1/result").get("output").getAsString());
        assertEquals("[LP] Steve now inherits permissions from vip.", answer("/api/v1/commands/c2/result").get("output").getAsString());
        JsonObject expired = answer("/api/v1/commands/c3/result");
        assertEquals("false expired", expired.get("success") + " " + expired.get("output").getAsString());
    }

    @Test
    void commandCatalogue() {
        push("{\"type\":\"files\",\"requestId\":\"f1\",\"request\":\"commands\"}");
        push("{\"type\":\"files\",\"requestId\":\"f2\",\"request\":\"commands tp\"}");
        push("{\"type\":\"files\",\"requestId\":\"f3\",\"request\":\"complete ba\"}");
        push("{\"type\":\"files\",\"requestId\":\"f4\",\"request\":\"weather\"}");
        // f1 asks for the whole catalogue, f2 for what follows tp, f3 for completions of "ba", and
        // f4 is an unknown request, expected to get empty text.
        assertTrue(text("f1").contains("cmd=list\ncmd=lp user <player> parent add|remove <group>\ncmd=mcsync connect"));
        assertEquals("cmd=tp <player> <x> <y> <z>", text("f2"));
        assertEquals("cmd=ban <player> [reason]", text("f3"));
        assertEquals("", text("f4"));
    }

    @Test
    void streamResumesAfterADropAndWarnsWhenReplaced() throws Exception {
        push("{\"type\":\"message\",\"message\":\"one\"}");
        h.logged("INFO one");
        h.relay.dropStreams();
        push("{\"type\":\"message\",\"message\":\"two\"}");
        h.logged("INFO two");
        // Exactly two stream requests show one reconnect after the drop. "INFO one" logged once
        // shows the resumed stream did not replay the event already handled.
        assertEquals(2, h.relay.requests.stream().filter(line -> line.equals("GET /api/v1/stream")).count());
        assertEquals(1, h.log.stream().filter(line -> line.equals("INFO one")).count());
        // A second client with the same token opens the stream, and the plug-in is expected to log
        // that its stream was taken over.
        var rival = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + h.relay.port() + "/api/v1/stream").openConnection();
        rival.setRequestProperty("Authorization", "Bearer " + Harness.TOKEN);
        assertEquals(200, rival.getResponseCode());
        h.logged("took over the event stream");
        rival.disconnect();
    }

    @Test
    void wrongTokenWaitsUnauthorized() throws Exception {
        try (Harness wrong = new Harness("wrong", "")) {
            // await only stops on a non-null value, so a false state check maps to null.
            Harness.await(() -> wrong.plugin.stream.getState() == StreamState.UNAUTHORIZED ? true : null);
            wrong.logged("The relay refused the API token");
        }
    }

    @Test
    void connect() throws Exception {
        // An empty token leaves the plug-in unconnected until the connect command trades code 1234
        // for a token.
        try (Harness fresh = new Harness("", "")) {
            fresh.server.execute("mcsync connect 1234");
            fresh.logged("Connected: the token is saved");
            fresh.request("POST /api/v1/connect {\"code\":\"1234\"}");
            // (?s) lets .* span the config's lines. The saved token must be 36 hex digits and
            // hyphens.
            assertTrue(Files.readString(fresh.folder.resolve("plugins/MC-Sync/config.yml")).matches("(?s).*token: [0-9a-f-]{36}.*"));
            Harness.await(() -> fresh.plugin.stream.isConnected() ? true : null);
            assertEquals("CONNECTED", meta(fresh.record("server_hello"), "stream"));
        }
    }

    @Test
    void link() throws Exception {
        h.server.execute("player Steve run mcsync link");
        // Without a code, the link command is expected to answer Steve with its usage.
        h.logged("[to Steve] /mcsync connect <code> | link <code>");
        h.server.execute("player Steve run mcsync link 1234");
        JsonObject link = h.record("link_request");
        assertEquals("1234", link.get("message").getAsString());
        assertEquals(36, meta(link, "uuid").length());
    }

    @Test
    void reply() throws Exception {
        h.server.execute("player Steve run mcsync reply hello");
        // Before any Discord message arrives there is nothing to reply to. After the message with
        // reply id m1, the reply is expected to carry reply_to m1.
        h.logged("There is no Discord message to reply to.");
        push("{\"type\":\"message\",\"message\":\"hi\",\"reply\":{\"id\":\"m1\"}}");
        h.logged("INFO hi");
        h.server.execute("player Steve run mcsync reply hello");
        assertEquals("m1", meta(h.record("message"), "reply_to"));
    }

    @Test
    void status() throws Exception {
        Harness.await(() -> h.plugin.stream.isConnected() ? true : null);
        h.server.execute("mcsync status");
        // Only one stream was opened, so the status line is expected to show one connect and no
        // skipped events.
        h.logged("Stream: CONNECTED, connects: 1, skipped events: 0");
    }

    @Test
    void behindAProxy() throws Exception {
        // With server-name "lobby", the join is expected to become a server_switch and chat to
        // carry the server name. No join or leave record is expected, even after stop.
        try (Harness lobby = new Harness(Harness.TOKEN, "lobby")) {
            lobby.server.execute("player Steve join");
            lobby.server.execute("player Steve chat hi");
            lobby.server.execute("player Steve quit");
            assertEquals("lobby", lobby.record("server_switch").get("message").getAsString());
            assertEquals("lobby", meta(lobby.record("message"), "server"));
            lobby.server.stop();
            assertFalse(lobby.records().anyMatch(r -> r.get("interactionType").getAsString().matches("join|leave")));
        }
    }
}
