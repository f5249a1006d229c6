/* The blocks around a player, counted by material id. */
package eu.mc.sync.logic.services.scene;

import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

public final class Surroundings {

    private final Map<String, Integer> counts;

    public Surroundings(Map<String, Integer> counts) {
        this.counts = new TreeMap<>(counts);
    }

    public String toJson() {
        return new Gson().toJson(counts);
    }
}
