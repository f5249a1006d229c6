/* Runs the relay stand-in and the stand-in server with the plug-in in-process, for one test. */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import standin.Relay;
import standin.StandInServer;

final class Harness implements AutoCloseable {

    static final String TOKEN = "secret";

    final Relay relay;
    final Path folder;
    final StandInServer server;
    final BukkitPlugin plugin;
    /** Every log line of the process while the harness runs. */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getLevel() + " " + new java.util.logging.SimpleFormatter().formatMessage(record)); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    Harness() throws Exception {
        this(TOKEN, "");
    }

    Harness(String token, String proxyServer) throws Exception {
        relay = new Relay(0, TOKEN, 20);
        folder = Files.createTempDirectory("mcsync");
        Files.createDirectories(folder.resolve("plugins/MC-Sync"));
        Files.writeString(folder.resolve("plugins/MC-Sync/config.yml"), "api:\n  token: '" + token
                + "'\n  url: http://127.0.0.1:" + relay.port() + "\nproxy:\n  server-name: '" + proxyServer + "'\n");
        Logger.getLogger("").addHandler(handler);
        server = new StandInServer(folder.toFile());
        server.start();
        plugin = (BukkitPlugin) server.getPluginManager().getPlugin("MC-Sync");
    }

    /** The records the relay got, in order. */
    Stream<JsonObject> records() {
        String prefix = "POST /api/v1/interactions ";
        return relay.requests.stream().filter(line -> line.startsWith(prefix))
                .flatMap(line -> JsonParser.parseString(line.substring(prefix.length())).getAsJsonArray().asList().stream())
                .map(JsonElement::getAsJsonObject);
    }

    /** Waits for the first record of this type. */
    JsonObject record(String type) {
        return await(() -> records().filter(r -> r.get("interactionType").getAsString().equals(type)).findFirst().orElse(null));
    }

    /** Waits for a request line that starts with the prefix. */
    String request(String prefix) {
        return await(() -> relay.requests.stream().filter(line -> line.startsWith(prefix)).findFirst().orElse(null));
    }

    /** Waits for a log line that holds the text. */
    String logged(String text) {
        return await(() -> log.stream().filter(line -> line.contains(text)).findFirst().orElse(null));
    }

    static <T> T await(Supplier<T> probe) {
        long end = System.currentTimeMillis() + 20_000L;
        while (System.currentTimeMillis() < end) {
            T found = probe.get();
            if (found != null) return found;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return fail("Not seen in 20 s");
    }

    @Override
    public void close() throws Exception {
        // Dropping the stream first spares the stop its wait for the stream's next line.
        relay.dropStreams();
        server.stop();
        relay.close();
        Logger.getLogger("").removeHandler(handler);
    }
}
