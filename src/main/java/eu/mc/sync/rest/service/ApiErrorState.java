/* Whether the relay refused the API token; warns once for each refusal. */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

/**
 * One volatile flag, shared across threads, tells whether the relay refused the token.
 * markAuthenticationFailed logs the warning only when the flag is clear. Repeated refusals
 * therefore warn once, until recordSuccess clears the flag and a later refusal warns again.
 */
public class ApiErrorState {

    private final PlatformAdapter platform;
    private volatile boolean authenticationFailed;

    public ApiErrorState(PlatformAdapter platform) {
        this.platform = platform;
    }

    public void recordSuccess() {
        authenticationFailed = false;
    }

    /**
     * synchronized makes the check and the set one step, so two threads that hit a refusal
     * together log a single warning.
     */
    public synchronized void markAuthenticationFailed() {
        if (authenticationFailed) return;
        authenticationFailed = true;
        platform.logWarning("The relay refused the API token: run /mcsync connect <code> to connect this server again.");
    }

    public boolean hasAuthenticationFailed() {
        return authenticationFailed;
    }
}
