/*
 * Answers the relay's file requests: "commands", "commands <name>" and "complete <typed>" are
 * read from the server on its next tick and answered off the main thread; anything else is
 * answered empty.
 */
package eu.mc.sync.logic.services.files;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.util.function.Supplier;

public final class FileService {

    private final PlatformAdapter platform;
    private final DiscordApi api;

    public FileService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        this.api = api;
    }

    public void submit(String requestId, String request) {
        String[] words = request == null ? new String[] {""} : request.stripLeading().split(" ", 2);
        // The rest is passed as typed: "complete tp " (past the command) differs from "complete tp".
        String rest = words.length > 1 ? words[1] : null;
        Supplier<String> read;
        if (words[0].equals("commands")) {
            read = () -> platform.commandCatalogue(rest);
        } else if (words[0].equals("complete")) {
            read = () -> platform.commandContinuations(rest == null ? "" : rest);
        } else {
            answer(requestId, "");
            return;
        }
        boolean queued = platform.runNextTick(() -> {
            String text = read.get();
            DaemonThreads.thread("files", () -> answer(requestId, text)).start();
        });
        if (!queued) answer(requestId, "");
    }

    private void answer(String requestId, String text) {
        api.fileResponse(requestId, text == null ? "" : text);
    }
}
