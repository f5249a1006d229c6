/*
 * What the plug-in's logic needs from the game server: settings, logging, the main thread, the
 * players, the console and the server's commands.
 */
package eu.mc.sync.platform;

import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.Surroundings;

import java.util.Map;

public interface PlatformAdapter {

    String getApiToken();

    String getApiUrl();

    /** Runs the task on the server's next tick; false when the server refuses it. */
    boolean runNextTick(Runnable task);

    void logDebug(String message);

    void logInfo(String message);

    void logWarning(String message);

    void logSevere(String message);

    void logSevere(String message, Throwable cause);

    /** uuid, world, x, y, z of an online player. */
    Map<String, String> playerContext(String playerName);

    SceneCapture sceneCapture(String playerName);

    Surroundings surroundings(String playerName);

    CommandOutcome runCommand(String commandLine);

    void broadcast(String text);

    void broadcastComponent(String json);

    String commandCatalogue(String only);

    String commandContinuations(String typed);
}
