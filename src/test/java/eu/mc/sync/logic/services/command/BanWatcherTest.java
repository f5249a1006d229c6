/* The first read of banned-players.json is the baseline; then new names are bans and gone names pardons. */
package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import eu.mc.sync.Fake;
import eu.mc.sync.logic.services.interaction.InteractionService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanWatcherTest {

    @Test
    void firstReadIsTheBaseline(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("banned-players.json");
        // The file starts with Old, which the first check is expected to take as the baseline,
        // firing nothing.
        Files.writeString(file, "[{\"name\":\"Old\"}]");
        List<String> seen = new ArrayList<>();
        InteractionService interactions = new InteractionService(Fake.platform(""), null) {
            @Override
            public void handleBan(BanEntry ban) {
                seen.add("ban " + ban.getName() + " " + ban.getExpires());
            }

            @Override
            public void handlePardon(BanEntry ban) {
                seen.add("pardon " + ban.getName());
            }
        };
        BanWatcher watcher = new BanWatcher(file.toFile(), new Gson(), interactions);
        watcher.check();
        // Replacing Old with New between two checks should count as one new ban and one pardon.
        Files.writeString(file, "[{\"name\":\"New\",\"expires\":\"forever\"}]");
        watcher.check();
        // The ban is expected before the pardon. The expiry "forever" is expected to come through
        // as null, not as text.
        assertEquals(List.of("ban New null", "pardon Old"), seen);
    }
}
