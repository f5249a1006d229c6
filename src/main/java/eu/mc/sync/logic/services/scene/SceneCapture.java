/* Reads the blocks around a place that was remembered earlier; run on the server's main thread. */
package eu.mc.sync.logic.services.scene;

public interface SceneCapture {

    Surroundings read();
}
