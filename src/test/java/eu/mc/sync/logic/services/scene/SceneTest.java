/* Scene waits keep a player's records in order behind a capture; the budget reuses and limits scans. */
package eu.mc.sync.logic.services.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SceneTest {

    @Test
    void recordsWaitForACaptureAFailedReadStillCompletesAndFlushCompletesOnce() {
        // ticks collects each task SceneWaits schedules, so the test runs them by hand, one at a
        // time, in place of a server tick.
        List<Runnable> ticks = new ArrayList<>();
        List<String> out = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        SceneWaits waits = new SceneWaits(ticks::add, failures::add);
        // Steve's chat queues behind his pending capture, while Alex has none, so his record runs
        // at once.
        waits.capture("Steve", () -> new Surroundings(Map.of("lava", 1)), s -> out.add("death " + s.toJson()));
        waits.then("Steve", () -> out.add("chat"));
        waits.then("Alex", () -> out.add("alex"));
        assertEquals(List.of("alex"), out);
        // Running the scheduled read completes the capture with the surroundings as JSON, and only
        // then is Steve's queued chat released, in order.
        ticks.remove(0).run();
        assertEquals(List.of("alex", "death {\"lava\":1}", "chat"), out);
        // A read that throws still calls the callback, with null, and passes the exception to the
        // failure list once.
        waits.capture("Steve", () -> {
            throw new IllegalStateException("unloaded");
        }, s -> out.add("failed " + s));
        ticks.remove(0).run();
        assertEquals("failed null", out.get(3));
        assertEquals(1, failures.size());
        waits.capture("Steve", () -> new Surroundings(Map.of()), s -> out.add("flushed " + s));
        // flush completes the pending capture with null before its tick runs, and the later tick
        // adds nothing, so the callback fires once.
        waits.flush();
        ticks.remove(0).run();
        assertEquals(List.of("flushed null"), out.subList(4, out.size()));
    }

    @Test
    void budgetReusesTheSamePlaceAndAllowsTenScansAMinute() {
        SceneBudget budget = new SceneBudget();
        // Coordinates are floored to block numbers: x 1.5 gives 1 and z -0.5 gives -1, while a map
        // without y and z gives null.
        String place = SceneBudget.placeOf(Map.of("world", "world", "x", "1.5", "y", "64", "z", "-0.5"));
        assertEquals("world/1/64/-1", place);
        assertNull(SceneBudget.placeOf(Map.of("world", "world", "x", "1")));
        // A remembered scan is reused only for the same player and the same place.
        budget.remember("Steve", place, "{}");
        assertEquals("{}", budget.reuse("Steve", place));
        assertNull(budget.reuse("Steve", "world/2/64/-1"));
        assertNull(budget.reuse("Alex", place));
        // Ten scans pass and an eleventh straight after is refused.
        for (int i = 0; i < 10; i++) assertTrue(budget.tryScan());
        assertFalse(budget.tryScan());
    }
}
