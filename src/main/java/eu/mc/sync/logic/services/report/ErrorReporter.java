/* Hands failures the code caught to the installed sink (the relay) as {area, error, at}. */
package eu.mc.sync.logic.services.report;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ErrorReporter {

    private static volatile Consumer<Map<String, String>> sink;

    private ErrorReporter() {}

    public static void install(Consumer<Map<String, String>> reports) {
        sink = reports;
    }

    /** Never throws. */
    public static void capture(String area, Throwable throwable) {
        try {
            Consumer<Map<String, String>> reports = sink;
            if (reports == null) return;
            Map<String, String> report = new LinkedHashMap<>();
            report.put("area", area);
            report.put("error", String.valueOf(throwable));
            StackTraceElement[] frames = throwable.getStackTrace();
            if (frames.length > 0) report.put("at", frames[0].toString());
            reports.accept(report);
        } catch (Throwable ignored) {
            // Reporting an error must never cause another.
        }
    }
}
