/* A batch the relay refuses stays at the head of the queue and is sent once when it is taken. */
package eu.mc.sync.logic.services.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.Fake;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.DiscordApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class BatchServiceTest {

    @Test
    void aRefusedBatchIsRetriedNotLostOrDoubled() {
        List<String> sent = new CopyOnWriteArrayList<>();
        AtomicBoolean accept = new AtomicBoolean();
        // Each send attempt is recorded as its size and first message. The null constructor
        // arguments are enough because the test expects only sendInteractions to be reached.
        DiscordApi api = new DiscordApi(null, null, null, null, null) {
            @Override
            public boolean sendInteractions(List<InteractionTO> batch) {
                sent.add(batch.size() + " from " + batch.get(0).getMessage());
                return accept.get();
            }
        };
        BatchService batches = new BatchService(api, Fake.platform(""));
        for (int i = 0; i < 150; i++) batches.queueInteraction(new InteractionTO("Steve", null, "message", "m" + i));
        assertFalse(batches.flush());
        accept.set(true);
        batches.shutdown();
        assertEquals(List.of("100 from m0", "100 from m0", "50 from m100"), sent);
        // After shutdown the queue refuses new interactions, and flush on the empty queue is
        // expected to report true.
        assertFalse(batches.queueInteraction(new InteractionTO("Steve", null, "message", "late")));
        assertTrue(batches.flush());
    }
}
