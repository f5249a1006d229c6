/* Capabilities go out when changed, refused or three hours old; the first quick check is a baseline. */
package eu.mc.sync.logic.services.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.Fake;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class CapabilityReporterTest {

    @Test
    void uploadsChangesRetriesRefusalsAndRefreshes() {
        Map<String, String> state = new HashMap<>(Map.of("stream", "CONNECTED"));
        List<Map<String, String>> sent = new CopyOnWriteArrayList<>();
        AtomicBoolean accept = new AtomicBoolean();
        // Both state suppliers read the same map, and the uploader returns false without recording
        // anything while accept is false.
        CapabilityReporter reporter = new CapabilityReporter(Fake.platform(""), () -> Map.copyOf(state),
                () -> Map.copyOf(state), capabilities -> accept.get() && sent.add(capabilities));
        long hours3 = 3 * 3_600_000L;
        // A refused upload returns false and leaves the capabilities unsent, so the call at 2 000
        // ms retries and succeeds.
        assertFalse(reporter.report(1_000L));
        accept.set(true);
        assertTrue(reporter.report(2_000L));
        // Unchanged one second later, nothing goes out; three hours after the last upload it is
        // sent again.
        assertFalse(reporter.report(3_000L));
        assertTrue(reporter.report(2_000L + hours3));
        // The first quick check returns false on unchanged state; once stream becomes CONNECTING
        // the next one uploads, the third upload counted below.
        assertFalse(reporter.checkQuick(4_000L + hours3));
        state.put("stream", "CONNECTING");
        assertTrue(reporter.checkQuick(5_000L + hours3));
        assertEquals(3, sent.size());
    }
}
