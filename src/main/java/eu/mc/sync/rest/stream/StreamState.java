/* The state of the event stream, as /mcsync status shows it. */
package eu.mc.sync.rest.stream;

public enum StreamState {
    DISABLED, CONNECTING, CONNECTED, UNAUTHORIZED, UNSUPPORTED
}
