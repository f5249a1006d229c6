/* Jobs the server itself starts: start and stop, bans, ranks, console warnings, performance, capabilities, errors. */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ServerJobsTest {

    @Test
    void startAndStopReachTheRelay() throws Exception {
        Harness harness = new Harness();
        harness.record("server_start");
        harness.server.stop();
        // The stop record is delivered by onDisable itself, before the server is gone.
        assertTrue(harness.records().anyMatch(r -> r.get("interactionType").getAsString().equals("server_stop")));
        harness.close();
    }
}
