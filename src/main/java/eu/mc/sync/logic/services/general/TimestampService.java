/* The current time in UTC, for record timestamps. */
package eu.mc.sync.logic.services.general;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public final class TimestampService {

    private TimestampService() {}

    public static ZonedDateTime get() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }
}
