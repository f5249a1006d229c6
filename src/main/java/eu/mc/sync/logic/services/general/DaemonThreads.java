/* Makes the plug-in's background threads: daemons named "MC-Sync <name>", not yet started. */
package eu.mc.sync.logic.services.general;

public final class DaemonThreads {

    private DaemonThreads() {}

    public static Thread thread(String name, Runnable task) {
        Thread thread = new Thread(task, "MC-Sync " + name);
        thread.setDaemon(true);
        return thread;
    }
}
