/* The bot's clock, as the offset of the relay's Date header from the local clock. */
package eu.mc.sync.logic.services.command;

import java.net.HttpURLConnection;

public final class BotClock {

    private static final BotClock SHARED = new BotClock();

    private volatile long offsetMillis;

    public static BotClock shared() {
        return SHARED;
    }

    public void observe(HttpURLConnection connection) {
        long date = connection.getHeaderFieldDate("Date", 0L);
        if (date > 0L) offsetMillis = date - System.currentTimeMillis();
    }

    public long now() {
        return System.currentTimeMillis() + offsetMillis;
    }
}
