/* Rules the event stream rests on: SSE parsing, the cursor, line ends, Retry-After, strict text, hand-over. */
package eu.mc.sync.rest.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.Fake;
import eu.mc.sync.logic.model.rest.StreamEventTO;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class StreamRulesTest {

    @Test
    void sseJoinsDataLinesUntilABlankLine() {
        SseParser parser = new SseParser();
        // Comments, id lines and data lines give nothing until a blank line, and "data:" without a
        // space still counts as data.
        for (String line : new String[] {": comment", "data: a", "id: 3", "data:b"}) assertNull(parser.feed(line));
        // The blank line ends the event, joining its data lines with a newline; a second blank
        // line with no data pending gives null.
        assertEquals("a\nb", parser.feed(""));
        assertNull(parser.feed(""));
    }

    @Test
    void cursorKeepsABaselineOnlyFirstAndSkipsAtTheThirdFailure() {
        StreamCursor cursor = new StreamCursor();
        assertNull(cursor.lastEventId());
        // Only the first baseline is kept, so 9 does not replace 4.
        cursor.rememberBaseline(4L);
        cursor.rememberBaseline(9L);
        assertEquals("4", cursor.lastEventId());
        // The third hand-over failure of seq 6 returns true and counts one skipped event, and seq
        // 7 begins again at a first failure.
        assertFalse(cursor.handOverFailed(6L));
        assertFalse(cursor.handOverFailed(6L));
        assertTrue(cursor.handOverFailed(6L));
        assertFalse(cursor.handOverFailed(7L));
        assertEquals(1, cursor.skippedEvents());
    }

    @Test
    void linesEndOnLfCrlfOrCr() throws IOException {
        // CRLF, a lone CR and LF each end a line, the empty line between two LFs is kept, and the
        // final d without a terminator is still returned.
        BufferedReader reader = new BufferedReader(new StringReader("a\r\nb\rc\n\nd"));
        StringBuilder lines = new StringBuilder();
        for (String line; (line = StreamSession.readLine(reader)) != null; ) lines.append(line).append('|');
        assertEquals("a|b|c||d|", lines.toString());
    }

    @Test
    void retryAfterIsSecondsCappedAtTenMinutes() {
        // Retry-After is read as whole seconds after trimming: 120 gives 120 000 ms, 900 is capped
        // at 600 000 ms, and a negative number or an HTTP date gives 0.
        assertEquals(120_000L, StreamSession.retryAfterMillis(" 120 "));
        assertEquals(600_000L, StreamSession.retryAfterMillis("900"));
        assertEquals(0L, StreamSession.retryAfterMillis("-5"));
        assertEquals(0L, StreamSession.retryAfterMillis("Wed, 21 Oct 2026 07:28:00 GMT"));
    }

    @Test
    void freeTextIsReadOnlyFromJsonStrings() {
        Gson gson = Fake.gson();
        // message and command count only when the field is a JSON string; an object or a number is
        // not taken as text.
        assertTrue(gson.fromJson("{\"type\":\"message\",\"message\":\"hi\"}", StreamEventTO.class).isMessage());
        assertFalse(gson.fromJson("{\"type\":\"message\",\"message\":{\"text\":\"hi\"}}", StreamEventTO.class).isMessage());
        assertFalse(gson.fromJson("{\"type\":\"command\",\"commandId\":\"c\",\"command\":5}", StreamEventTO.class).isCommand());
    }

    @Test
    void aRejectedOpenKeepsTheRetryHint() throws IOException {
        HttpServer server = Fake.server("503|7|");
        StreamSession session = session(Fake.platform(Fake.url(server)), new StreamCursor());
        // A 503 open is REJECTED and keeps its Retry-After of 7 s for the caller to wait on.
        assertEquals(SessionOutcome.REJECTED, session.open());
        assertEquals(7_000L, session.retryAfterMillis());
        server.stop(0);
    }

    @Test
    void badPayloadsAreSkippedAndAFailingEventIsDroppedAfterThreeTries() throws IOException {
        // The body holds one unparsable payload, then a command with seq 5.
        HttpServer server = Fake.server("200||data: {bad\n\ndata: {\"type\":\"command\",\"seq\":5,\"commandId\":\"c\",\"command\":\"x\"}\n\n");
        PlatformAdapter platform = Fake.platform(Fake.url(server));
        StreamCursor cursor = new StreamCursor();
        // Each attempt opens a new session on the same cursor, so the failure count for seq 5
        // carries over; the bad payload never throws, the first two reads fail on the hand-over,
        // and the third drops the command.
        for (int attempt = 1; attempt <= 3; attempt++) {
            StreamSession session = session(platform, cursor);
            assertEquals(SessionOutcome.CONNECTED, session.open());
            if (attempt < 3) {
                assertThrows(IOException.class, () -> session.readUntilClosed(() -> true));
            } else {
                session.readUntilClosed(() -> true);
            }
        }
        // One event skipped, and the dropped command leaves lastEventId null.
        assertEquals(1, cursor.skippedEvents());
        assertNull(cursor.lastEventId());
        server.stop(0);
    }

    /** Its command service fails every hand-over, having no log tap. */
    private static StreamSession session(PlatformAdapter platform, StreamCursor cursor) {
        return new StreamSession(platform, new ApiErrorState(platform), Fake.gson(), new HttpConnectionService(platform),
                new HttpResponseReader(), null, cursor, new RemoteCommandService(platform, null, null));
    }
}
