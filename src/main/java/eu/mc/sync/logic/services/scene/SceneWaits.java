/*
 * Keeps each player's records in order while the blocks around them are read on the next tick:
 * work for a player waits behind that player's pending captures. flush completes every pending
 * capture with nothing at once, and a capture is completed only once.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Each player has a first-in, first-out deque of steps. capture appends a step that is not ready
 * and queues the read, running it at once when the tick is refused. then runs work at once when
 * the player has no deque, else appends it ready. drain runs ready steps from the head and stops
 * at the first unfinished capture, so nothing overtakes an earlier capture. All queue access holds
 * the instance lock, and tasks and Done callbacks run while it is held.
 */
public final class SceneWaits {

    public interface Ticks {

        boolean runNextTick(Runnable task);
    }

    public interface Failures {

        void failed(Throwable cause);
    }

    public interface Done {

        void done(Surroundings surroundings);
    }

    /** A task, or a capture's Done that may run once ready. */
    private static final class Step {
        final Runnable task;
        final Done done;
        boolean ready;
        Surroundings read;

        Step(Runnable task, Done done) {
            this.task = task;
            this.done = done;
            // Tasks are ready at once; a capture becomes ready only through complete or flush.
            this.ready = task != null;
        }
    }

    private final Ticks ticks;
    private final Failures failures;
    private final Map<String, Deque<Step>> waiting = new HashMap<>();

    public SceneWaits(Ticks ticks, Failures failures) {
        this.ticks = ticks;
        this.failures = failures;
    }

    public void capture(String player, SceneCapture capture, Done done) {
        Step step = new Step(null, done);
        synchronized (this) {
            // The step is queued before the read is scheduled, so a then call made right after
            // waits behind it.
            waiting.computeIfAbsent(player, name -> new ArrayDeque<>()).add(step);
        }
        Runnable read = () -> {
            Surroundings surroundings = null;
            try {
                surroundings = capture.read();
            } catch (Throwable cause) {
                // A failed read is reported and completes with null, so the player's queue still
                // moves.
                failures.failed(cause);
            }
            complete(player, step, surroundings);
        };
        if (!ticks.runNextTick(read)) read.run();
    }

    public synchronized void then(String player, Runnable task) {
        Deque<Step> steps = waiting.get(player);
        if (steps == null) {
            task.run();
        } else {
            steps.add(new Step(task, null));
        }
    }

    public synchronized void flush() {
        // The keys are copied because drain removes map entries during the loop.
        for (String player : waiting.keySet().toArray(new String[0])) {
            // Captures finished here pass null to their Done; a read that finishes later meets the
            // ready check in complete and is dropped.
            for (Step step : waiting.get(player)) step.ready = true;
            drain(player);
        }
    }

    private synchronized void complete(String player, Step step, Surroundings surroundings) {
        if (step.ready) return;
        step.ready = true;
        step.read = surroundings;
        drain(player);
    }

    private void drain(String player) {
        Deque<Step> steps = waiting.get(player);
        // With a deque of capture A, not ready, then task T, T waits; once A completes, A's Done
        // runs, then T, and the emptied deque is removed.
        while (steps != null && !steps.isEmpty() && steps.peek().ready) {
            Step step = steps.poll();
            if (step.task != null) {
                step.task.run();
            } else {
                step.done.done(step.read);
            }
        }
        // Removing the empty deque lets the player's next then run at once.
        if (steps != null && steps.isEmpty()) waiting.remove(player);
    }
}
