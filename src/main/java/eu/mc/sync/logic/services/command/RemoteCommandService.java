/*
 * Runs console commands sent from Discord on the server's main thread, captures what they log
 * through a ThreadOutput on the LogTap and sends the result back. A command signed more than
 * 5 minutes ago is refused as expired.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandSignatureTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.console.LogTap;
import eu.mc.sync.logic.services.console.ThreadOutput;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

/**
 * A submitted command ends one of three ways: refused as expired and answered at once, refused by
 * the tick queue and answered "the server is stopping", or run on the next tick and answered from
 * a daemon thread. The sink joins the tap before queuing and leaves it either in answer's finally
 * or right after a refused queue.
 */
public final class RemoteCommandService {

    /**
     * Five minutes, 300,000 ms; an age exactly equal to it still passes the strict greater-than
     * check.
     */
    static final long MAX_AGE_MILLIS = 5 * 60_000L;

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final LogTap tap;

    public RemoteCommandService(PlatformAdapter platform, DiscordApi api, LogTap tap) {
        this.platform = platform;
        this.api = api;
        this.tap = tap;
    }

    public void submit(ServerCommandTO command) {
        CommandSignatureTO signature = command.getSignature();
        // No signature or no issue time skips the check; BotClock gives the relay's time, so
        // issuedAt 1,000,000 with now 1,300,001 is 300,001 ms old and refused.
        if (signature != null && signature.getIssuedAt() != null
                && BotClock.shared().now() - signature.getIssuedAt() > MAX_AGE_MILLIS) {
            platform.logWarning("Refused remote command " + command.getCommandId() + " from "
                    + command.getIssuedBy() + ": expired");
            api.commandResult(command.getCommandId(), CommandOutcome.of(false, "expired"));
            return;
        }
        platform.logInfo("Remote command from " + command.getIssuedBy() + ": " + command.getCommand());
        ThreadOutput sink = ThreadOutput.forCommand(command.getCommand());
        tap.add(sink);
        boolean queued = platform.runNextTick(() -> {
            sink.runsOn(Thread.currentThread().getName());
            CommandOutcome ran;
            try {
                ran = platform.runCommand(command.getCommand());
            } catch (RuntimeException e) {
                ran = CommandOutcome.of(false, e.toString());
            } finally {
                sink.close();
            }
            CommandOutcome outcome = ran;
            // The wait in sink.finish and the HTTP post run off the main thread.
            DaemonThreads.thread("command", () -> answer(command, sink, outcome)).start();
        });
        if (!queued) {
            tap.remove(sink);
            api.commandResult(command.getCommandId(), CommandOutcome.of(false, "the server is stopping"));
        }
    }

    private void answer(ServerCommandTO command, ThreadOutput sink, CommandOutcome ran) {
        CommandOutcome outcome = ran;
        try {
            // If interrupted, the command's own outcome is sent and the thread's interrupt flag is
            // restored.
            outcome = sink.finish(ran, true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            tap.remove(sink);
        }
        api.commandResult(command.getCommandId(), outcome);
    }
}
