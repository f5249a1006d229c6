/* Hides secrets in a console line before it leaves the server. */
package eu.mc.sync.logic.services.console;

import java.util.regex.Pattern;

public final class Credentials {

    private static final Pattern NAMED = Pattern.compile("(?i)((?:token|password|secret|key)\\s*[=:]\\s*)[^\\s,;&\"']+");
    private static final Pattern BEARER = Pattern.compile("(?i)(Bearer\\s+)\\S+");

    private Credentials() {}

    public static String redactLine(String line) {
        if (line == null) return null;
        return BEARER.matcher(NAMED.matcher(line).replaceAll("$1***")).replaceAll("$1***");
    }
}
