/* Console lines: secrets redacted, the plug-in's own warnings kept home, a command's output captured. */
package eu.mc.sync.logic.services.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.mc.sync.platform.CommandOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class ConsoleTest {

    @Test
    void secretsAreRedacted() {
        // Values after "api.token:", "password=" and "Bearer " are expected masked, while an
        // ordinary key such as tps=20 stays as it is.
        assertEquals("api.token: *** password=*** Authorization: Bearer *** tps=20",
                Credentials.redactLine("api.token: abc password=hunter2 Authorization: Bearer x.y tps=20"));
    }

    @Test
    void warningsGoToTheConsoleButNotThePluginsOwn() {
        List<String> console = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        // The console sink is expected to get only WARNING and above from loggers other than
        // MC-Sync. Of the three records, only the Server warning gets through.
        LogTap tap = new LogTap("MC-Sync", (level, text) -> console.add(level + " " + text));
        // The line listener gets every record with the publishing thread's name, so index 1 is the
        // second record, the MC-Sync one.
        tap.add((logger, thread, time, text) -> lines.add(thread + " " + text));
        for (Object[] entry : new Object[][] {{Level.WARNING, "Server"}, {Level.SEVERE, "MC-Sync"}, {Level.INFO, "Server"}}) {
            LogRecord record = new LogRecord((Level) entry[0], "from " + entry[1]);
            record.setLoggerName((String) entry[1]);
            tap.publish(record);
        }
        assertEquals(List.of("WARNING from Server"), console);
        assertEquals(Thread.currentThread().getName() + " from MC-Sync", lines.get(1));
    }

    @Test
    void outputKeepsTheCommandThreadAndTheFollowerWithinCaps() throws InterruptedException {
        ThreadOutput out = ThreadOutput.forCommand("/luckperms:lp user Steve info");
        // A line before runsOn names the command thread is expected to be ignored, as is any line
        // after close.
        out.line("x", "Server thread", 0, "before the command");
        out.runsOn("Server thread");
        // On the command thread, the § colour code is expected to be stripped.
        out.line("x", "Server thread", 0, "§aone");
        out.line("x", "other", 0, "not ours");
        // For this command, a numbered executor thread counts as a follower, while a line from
        // another thread and the bare executor's "[LP] LOG" line are expected to be dropped.
        out.line("x", "luckperms-command-executor-1", 0, "two");
        out.line("x", "luckperms-command-executor", 0, "[LP] LOG > (CONSOLE)");
        out.close();
        out.line("x", "Server thread", 0, "after the command");
        assertEquals("one\ntwo", out.finish(CommandOutcome.of(true, ""), true).getOutput());
        ThreadOutput wide = new ThreadOutput("t");
        ThreadOutput tall = new ThreadOutput("t");
        for (int i = 0; i < 40; i++) {
            wide.line("x", "t", 0, "y".repeat(110));
            tall.line("x", "t", 0, "z");
        }
        // Forty lines of 110 characters are expected to end exactly 13 characters past MAX_CHARS.
        assertEquals(ThreadOutput.MAX_CHARS + 13, wide.output().length());
        // Forty one-character lines are expected to stop at MAX_LINES lines.
        assertEquals(ThreadOutput.MAX_LINES, tall.output().split("\n").length);
    }
}
