/*
 * Watches the server's banned-players.json every 5 seconds. The first read is the baseline; after
 * it, a name that appears is reported as a ban and a name that is gone as a pardon.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.interaction.InteractionService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class BanWatcher {

    private final File file;
    private final Gson gson;
    private final InteractionService interactions;
    /**
     * Non-null only between start and stop; start on a started watcher does nothing.
     */
    private SharedTimer.Lease lease;
    /**
     * Modification time and length of the last file read successfully; when both are unchanged the
     * check skips parsing, and a missing file gives "0/0".
     */
    private String stamp;
    /**
     * Null until the first successful read, which serves as the baseline.
     */
    private Map<String, BanEntry> known;

    public BanWatcher(File file, Gson gson, InteractionService interactions) {
        this.file = file;
        this.gson = gson;
        this.interactions = interactions;
    }

    public synchronized void start() {
        if (lease != null) return;
        lease = SharedTimer.acquire("bans");
        // The first check runs at once, so the baseline is read when watching starts and bans
        // already present then are never reported.
        lease.scheduleWithFixedDelay(this::check, 0, 5, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (lease != null) lease.close();
        lease = null;
    }

    synchronized void check() {
        String now = file.lastModified() + "/" + file.length();
        if (now.equals(stamp)) return;
        Map<String, BanEntry> read = new LinkedHashMap<>();
        if (file.isFile()) {
            try {
                BanEntry[] entries = gson.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), BanEntry[].class);
                for (BanEntry entry : entries == null ? new BanEntry[0] : entries) {
                    // Entries are keyed by lower-cased name, so a change in case alone is not a
                    // ban or pardon; entries without a name are skipped, and a repeated name keeps
                    // the last entry.
                    if (entry.getName() != null) read.put(entry.getName().toLowerCase(), entry);
                }
            } catch (IOException | RuntimeException e) {
                // A file caught half written is read again on the next check.
                return;
            }
        }
        // The stamp moves only after a successful parse, so a failed read is tried again on the
        // next check.
        stamp = now;
        Map<String, BanEntry> before = known;
        known = read;
        // The first read only records the baseline and reports nothing.
        if (before == null) return;
        // Before {alex} and now {alex, sam} reports a ban for sam; now {sam} alone reports a
        // pardon for alex with alex's old entry, since the new file no longer has it.
        read.forEach((name, entry) -> {
            if (!before.containsKey(name)) interactions.handleBan(entry);
        });
        before.forEach((name, entry) -> {
            if (!read.containsKey(name)) interactions.handlePardon(entry);
        });
    }
}
