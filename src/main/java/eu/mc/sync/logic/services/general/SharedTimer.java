/*
 * One daemon scheduler shared by every lease: made at the first acquire and ended with the last
 * close. Closing a lease cancels its tasks; a task that throws is reported and keeps its schedule.
 */
package eu.mc.sync.logic.services.general;

import eu.mc.sync.logic.services.report.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The executor and lease count are static and guarded by the class lock, while each Lease guards
 * its own futures with its own lock. acquire makes the single-thread executor lazily and counts
 * one more lease; Lease.close cancels that lease's futures and then releases, and the count
 * reaching zero shuts the executor down so a later acquire builds a fresh one. All tasks share one
 * daemon thread named "MC-Sync timer", so a slow task delays the rest.
 */
public final class SharedTimer {

    private static ScheduledExecutorService executor;
    private static int leases;

    private SharedTimer() {}

    public static synchronized Lease acquire(String name) {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(task -> DaemonThreads.thread("timer", task));
        }
        leases++;
        return new Lease(name, executor);
    }

    private static synchronized void release() {
        // Two acquires followed by two closes give 2, 1, 0, and only the zero shuts down and
        // clears the executor.
        if (--leases == 0) {
            executor.shutdown();
            executor = null;
        }
    }

    public static final class Lease {

        private final String name;
        /**
         * This executor stays live while this lease is open, since the count cannot reach zero
         * before this lease's own close.
         */
        private final ScheduledExecutorService executor;
        private final List<Future<?>> tasks = new ArrayList<>();
        private boolean closed;

        private Lease(String name, ScheduledExecutorService executor) {
            this.name = name;
            this.executor = executor;
        }

        public synchronized void schedule(Runnable task, long delay, TimeUnit unit) {
            if (closed) return;
            // Dropping finished one-shot futures keeps the list from growing with each schedule
            // call.
            tasks.removeIf(Future::isDone);
            tasks.add(executor.schedule(guarded(task), delay, unit));
        }

        public synchronized void scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
            if (!closed) tasks.add(executor.scheduleWithFixedDelay(guarded(task), initialDelay, delay, unit));
        }

        public void close() {
            // The closed flag makes release run once per lease, and release runs outside this
            // lock.
            synchronized (this) {
                if (closed) return;
                closed = true;
                // Passing false lets a task already running finish.
                tasks.forEach(task -> task.cancel(false));
            }
            release();
        }

        private Runnable guarded(Runnable task) {
            return () -> {
                try {
                    task.run();
                } catch (Throwable failure) {
                    ErrorReporter.capture(name, failure);
                }
            };
        }
    }
}
