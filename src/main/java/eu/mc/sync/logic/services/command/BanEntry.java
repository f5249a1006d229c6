/* One entry of the server's banned-players.json. */
package eu.mc.sync.logic.services.command;

public final class BanEntry {

    private String uuid;
    private String name;
    private String source;
    private String expires;
    private String reason;

    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public String getSource() { return source; }
    public String getReason() { return reason; }

    /** Null for a ban that never ends. */
    public String getExpires() {
        return "forever".equalsIgnoreCase(expires) ? null : expires;
    }
}
