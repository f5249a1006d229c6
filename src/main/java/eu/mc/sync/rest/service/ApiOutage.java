/* Names the kind of a failed call to the relay in a few words. */
package eu.mc.sync.rest.service;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class ApiOutage {

    private ApiOutage() {}

    public static String describe(IOException e) {
        if (e instanceof SocketTimeoutException) return "timed out";
        if (e instanceof ConnectException) return "connection refused";
        if (e instanceof UnknownHostException) return "unknown host " + e.getMessage();
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
