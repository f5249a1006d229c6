/* Tells whether an API token is set. */
package eu.mc.sync.config;

public final class ApiToken {

    private ApiToken() {}

    public static boolean isConfigured(String token) {
        return token != null && !token.isBlank();
    }
}
