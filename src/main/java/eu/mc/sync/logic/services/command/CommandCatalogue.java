/*
 * The wire form of a command list: one "cmd=<usage>" line per usage, sorted ignoring case, and a
 * last "more=<n>" line when the limit cut some off.
 */
package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CommandCatalogue {

    private CommandCatalogue() {}

    public static String format(List<String> usages, int limit) {
        Set<String> unique = new LinkedHashSet<>();
        for (String usage : usages) {
            if (usage == null) continue;
            String clean = usage.replaceAll("\\R", " ").trim().replaceFirst("^/+", "");
            if (!clean.isBlank()) unique.add(clean);
        }
        List<String> sorted = new ArrayList<>(unique);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> lines = new ArrayList<>();
        for (String usage : sorted.subList(0, Math.min(limit, sorted.size()))) {
            lines.add("cmd=" + usage);
        }
        if (sorted.size() > limit) lines.add("more=" + (sorted.size() - limit));
        return String.join("\n", lines);
    }
}
