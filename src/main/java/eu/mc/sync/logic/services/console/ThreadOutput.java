/*
 * Collects the log lines written while one console command runs and returns them as the command's
 * output. A sink is made from the thread name, or from the command text with forCommand, in which
 * case runsOn must be called later to name the running thread. LuckPerms commands also follow the
 * thread that LuckPerms uses to execute commands. line() is fed every log line and keeps only
 * lines from the command thread while open, plus lines from the followed thread while following,
 * up to fixed line and character caps. finish() then may wait for the followed thread to go quiet
 * and wraps the joined lines into the outcome.
 */
package eu.mc.sync.logic.services.console;

import eu.mc.sync.platform.CommandOutcome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class ThreadOutput implements LogTap.Lines {

    public static final int MAX_LINES = 30;
    public static final int MAX_CHARS = 1500;
    static final String LUCKPERMS_THREAD = "luckperms-command-executor";
    private static final Set<String> LUCKPERMS_COMMANDS = new HashSet<>(Arrays.asList(
            "lp", "luckperms", "perm", "perms", "permission", "permissions"));
    static final long QUIET_MILLIS = 1_000;
    static final long MAX_WAIT_MILLIS = 3_000;
    private static final Pattern ANSI = Pattern.compile("\\u001B\\[[;\\d]*[A-Za-z]");
    private static final String LUCKPERMS_ACTION_LOG = "[LP] LOG";
    private static final Pattern COLOUR = Pattern.compile("§[0-9A-Za-z]");

    private final String follower;
    private final List<String> lines = new ArrayList<>();
    private int chars;

    private volatile String thread;
    private volatile boolean open = true;
    private volatile boolean following;
    private volatile long lastFollowerNanos;
    private volatile boolean followerSpoke;

    public ThreadOutput(String thread) {
        this(thread, null);
    }

    private ThreadOutput(String thread, String follower) {
        this.thread = thread;
        this.follower = follower;
    }

    public static ThreadOutput forCommand(String command) {
        return new ThreadOutput(null, followerOf(command));
    }

    /**
     * Maps a command to the thread to follow, for example "/luckperms:lp user Steve info": the
     * slashes are stripped, the first word "luckperms:lp" is kept, the namespace before the colon
     * is dropped, and "lp" is in the set. Any other root gives null, so no thread is followed.
     */
    static String followerOf(String command) {
        if (command == null) return null;
        String root = command.trim();
        while (root.startsWith("/")) root = root.substring(1);
        int space = root.indexOf(' ');
        if (space >= 0) root = root.substring(0, space);
        int colon = root.indexOf(':');
        if (colon >= 0) root = root.substring(colon + 1);
        return LUCKPERMS_COMMANDS.contains(root.toLowerCase(Locale.ROOT)) ? LUCKPERMS_THREAD : null;
    }

    public void runsOn(String thread) {
        this.thread = thread;
        // Following only starts here, so a sink made by forCommand ignores follower lines until
        // the command thread is known.
        this.following = follower != null;
    }

    @Override
    public void line(String loggerName, String threadName, long timeMillis, String text) {
        if (text == null || threadName == null) return;
        boolean own = open && threadName.equals(thread);
        // Prefix matching lets a follower thread name that carries a suffix still match.
        boolean followed = !own && following && threadName.startsWith(follower);
        if (!own && !followed) return;
        if (followed) {
            lastFollowerNanos = System.nanoTime();
            followerSpoke = true;
        }
        // Both ANSI escape sequences and § colour codes are removed before the emptiness check, so
        // a line made only of codes is dropped.
        String clean = COLOUR.matcher(ANSI.matcher(text).replaceAll("")).replaceAll("").trim();
        if (clean.isEmpty()) return;
        // Action log lines from the followed LuckPerms thread are left out of the output.
        if (followed && clean.startsWith(LUCKPERMS_ACTION_LOG)) {
            return;
        }
        synchronized (lines) {
            if (lines.size() >= MAX_LINES || chars >= MAX_CHARS) return;
            // The last accepted line is cut to fill the character cap exactly. With 1400 chars
            // held and a 300-char line, only the first 100 are kept; chars reaches 1500 and every
            // later line is refused.
            String taken = clean.length() > MAX_CHARS - chars ? clean.substring(0, MAX_CHARS - chars) : clean;
            lines.add(taken);
            chars += taken.length();
        }
    }

    public void close() {
        open = false;
        // Marking the follower as having spoken now makes settle stop once the quiet period has
        // passed since close, even if the followed thread never wrote anything.
        lastFollowerNanos = System.nanoTime();
        followerSpoke = true;
    }

    public CommandOutcome finish(CommandOutcome ran, boolean wait) throws InterruptedException {
        try {
            // The raw outcome is returned when no thread was ever set, when the outcome is
            // unsupported, or when a failure already carries its own output.
            if (thread == null || !ran.isSupported() || (!ran.isSuccess() && !ran.getOutput().isEmpty())) return ran;
            // Gives the followed thread time to go quiet before the output is collected.
            if (wait && ran.isSuccess()) settle(QUIET_MILLIS, MAX_WAIT_MILLIS);
            return CommandOutcome.of(ran.isSuccess(), output());
        } finally {
            // Following is switched off on every path, so later lines from the followed thread are
            // never added.
            following = false;
        }
    }

    /**
     * Polls every 10 ms. It returns at once when not following, after maxMillis in total, or once
     * the follower has spoken and then been silent for quietMillis.
     */
    void settle(long quietMillis, long maxMillis) throws InterruptedException {
        if (!following) return;
        long begin = System.nanoTime();
        for (;;) {
            long now = System.nanoTime();
            if ((now - begin) / 1_000_000 >= maxMillis) return;
            if (followerSpoke && (now - lastFollowerNanos) / 1_000_000 >= quietMillis) return;
            Thread.sleep(10);
        }
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
