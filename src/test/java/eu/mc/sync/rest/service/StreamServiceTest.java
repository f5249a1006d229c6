/* The waits between event stream sessions: held connection, requested wait, backoff, unsupported. */
package eu.mc.sync.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.Fake;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class StreamServiceTest {

    @Test
    void delaysFollowHowEachSessionEnded() throws Exception {
        // Five answers served in order, each a status, Retry-After seconds and body separated by
        // bars.
        HttpServer server = Fake.server("200||", "503|7|", "500||", "500||", "404||");
        PlatformAdapter platform = Fake.platform(Fake.url(server));
        List<Long> sleeps = new CopyOnWriteArrayList<>();
        // Each reading of the clock is 40 s later, so a session that connected was held.
        AtomicLong clock = new AtomicLong();
        StreamService service = new StreamService(platform, new ApiErrorState(platform), Fake.gson(),
                new HttpConnectionService(platform), new HttpResponseReader(), null, null, null,
                () -> clock.addAndGet(40_000L), millis -> sleeps.add(millis) && sleeps.size() < 5);
        service.start();
        long end = System.currentTimeMillis() + 10_000L;
        while (sleeps.size() < 5 && System.currentTimeMillis() < end) Thread.sleep(20);
        // The 200 session was held, so its wait stays under the reconnect spread.
        assertTrue(sleeps.get(0) < StreamService.RECONNECT_SPREAD_MS, "held: " + sleeps);
        // 503 with 7 gives 7 000 ms, and the two 500s give 2 000 then 4 000 ms, doubling.
        assertEquals(List.of(7_000L, 2_000L, 4_000L), sleeps.subList(1, 4));
        // 404 waits at least the unsupported retry.
        assertTrue(sleeps.get(4) >= StreamService.UNSUPPORTED_RETRY_MS, "unsupported: " + sleeps);
        // Only the 200 answer counts as a connection.
        assertEquals(1, service.connectCount());
        server.stop(0);
    }
}
