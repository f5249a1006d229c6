/*
 * A handler on the root logger. Every record goes to each registered Lines with the name of the
 * thread that logged it; warnings and worse from other loggers than the plug-in's own also go to
 * the console callback.
 */
package eu.mc.sync.logic.services.console;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class LogTap extends Handler {

    /** Receives every log line. */
    public interface Lines {

        void line(String loggerName, String threadName, long timeMillis, String text);
    }

    private final List<Lines> lines = new CopyOnWriteArrayList<>();
    private final String ownLogger;
    private final BiConsumer<String, String> console;

    public LogTap(String ownLogger, BiConsumer<String, String> console) {
        this.ownLogger = ownLogger;
        this.console = console;
        setFormatter(new SimpleFormatter());
    }

    public void add(Lines sink) {
        lines.add(sink);
    }

    public void remove(Lines sink) {
        lines.remove(sink);
    }

    @Override
    public void publish(LogRecord record) {
        String text = getFormatter().formatMessage(record);
        if (record.getThrown() != null) text += " " + record.getThrown();
        String thread = Thread.currentThread().getName();
        for (Lines sink : lines) {
            sink.line(record.getLoggerName(), thread, record.getMillis(), text);
        }
        if (record.getLevel().intValue() >= Level.WARNING.intValue() && !ownLogger.equals(record.getLoggerName())) {
            console.accept(record.getLevel().getName(), text);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
