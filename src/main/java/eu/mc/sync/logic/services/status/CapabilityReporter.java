/*
 * Periodically collects a capability map from a Source and hands it to a Sink when it differs from
 * the last uploaded map or when the last upload is old enough. start acquires a shared timer lease
 * and schedules a one-off first report, a repeating check and, only when a quick source exists, a
 * repeating quick check; stop closes the lease. Every method touching lastSent, lastSentAt or
 * lastQuick is synchronized on the instance, so timer callbacks and reportSoon never interleave. A
 * failed upload leaves the remembered state untouched, so the next cycle tries again.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Drives the capability reports. The first report runs {@value #FIRST_SECONDS} seconds
 * after startup. After that the capabilities are checked every {@value #CHECK_MINUTES}
 * minutes. They are uploaded when they changed or when the last upload is at least
 * {@value #REFRESH_HOURS} hours old.
 *
 * <p>An optional {@code quick} source is checked every {@value #QUICK_SECONDS} seconds.
 * When its result changes, a report is triggered right away.</p>
 */
public final class CapabilityReporter {

    static final int FIRST_SECONDS = 90;
    static final int CHECK_MINUTES = 10;
    static final int REFRESH_HOURS = 3;
    static final int SOON_SECONDS = 10;
    static final int QUICK_SECONDS = 15;

    /** Collects a fresh capability snapshot. */
    public interface Source {

        Map<String, String> collect();
    }

    /** Uploads a capability snapshot. Returns false if the upload did not go through. */
    public interface Sink {

        boolean send(Map<String, String> capabilities);
    }

    private final PlatformAdapter platform;
    private final Source source;
    private final Sink sink;
    private final Source quick;
    private SharedTimer.Lease ticker;

    /**
     * Last map the sink accepted; null means nothing was uploaded yet or reportSoon cleared it,
     * which makes the next report count as changed.
     */
    private Map<String, String> lastSent;
    /**
     * Starts at 0, so the age check in report is true on the first cycle for any real clock value.
     */
    private long lastSentAt;
    /**
     * Null until the first quick check; that first result only becomes the baseline and never
     * triggers a report.
     */
    private Map<String, String> lastQuick;

    public CapabilityReporter(PlatformAdapter platform, Source source, Sink sink) {
        this(platform, source, null, sink);
    }

    public CapabilityReporter(PlatformAdapter platform, Source source, Source quick, Sink sink) {
        this.platform = platform;
        this.source = source;
        this.quick = quick;
        this.sink = sink;
    }

    public synchronized void start() {
        // A second start while the lease is held does nothing, so schedules are never doubled.
        if (ticker != null) {
            return;
        }
        ticker = SharedTimer.acquire("capabilities");
        ticker.schedule(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }
        }, FIRST_SECONDS, TimeUnit.SECONDS);
        // The first repeating check runs at 90 + 600 = 690 seconds, then every 600 seconds, so it
        // never overlaps the one-off first report.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }
        }, FIRST_SECONDS + CHECK_MINUTES * 60L, CHECK_MINUTES * 60L, TimeUnit.SECONDS);
        if (quick != null) {
            // The quick check begins at 90 + 15 = 105 seconds and then runs every 15 seconds.
            ticker.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    checkQuick(System.currentTimeMillis());
                }
            }, FIRST_SECONDS + QUICK_SECONDS, QUICK_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Forgets the last uploaded snapshot so the next report uploads, and schedules a
     * report {@value #SOON_SECONDS} seconds from now if the reporter is started.
     */
    public synchronized void reportSoon() {
        // Cleared even when not started, so whichever report runs next uploads.
        lastSent = null;
        if (ticker == null) {
            return;
        }
        ticker.schedule(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }
        }, SOON_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            ticker.close();
            // Dropping the lease lets a later start acquire a new one.
            ticker = null;
        }
    }

    /**
     * Quick state check. A change triggers a report. Returns whether an upload happened.
     */
    synchronized boolean checkQuick(long now) {
        try {
            Map<String, String> capabilities = quick.collect();
            // With a baseline {a=1} and a new result {a=2}, changed is true; with no baseline it
            // stays false.
            boolean changed = lastQuick != null && !lastQuick.equals(capabilities);
            lastQuick = capabilities;
            // report still decides on its own comparison against lastSent, so a quick change can
            // return false when the full snapshot matches the last upload.
            return changed && report(now);
        } catch (Throwable throwable) {
            platform.logDebug("Could not check capabilities: " + throwable);
            return false;
        }
    }

    /**
     * One collect-compare-upload cycle. Returns whether an upload happened.
     */
    synchronized boolean report(long now) {
        try {
            Map<String, String> capabilities = source.collect();
            boolean changed = lastSent == null || !lastSent.equals(capabilities);
            // REFRESH_HOURS of 3 is 10,800,000 ms; an upload at t=0 becomes due again at
            // t=10,800,000 even without changes.
            boolean fresh = now - lastSentAt >= TimeUnit.HOURS.toMillis(REFRESH_HOURS);
            if (!changed && !fresh) {
                return false;
            }
            // A rejected upload returns before lastSent and lastSentAt are updated, so the same
            // snapshot counts as changed next time.
            if (!sink.send(capabilities)) {
                return false;
            }
            lastSent = capabilities;
            lastSentAt = now;
            return true;
        } catch (Throwable throwable) {
            platform.logDebug("Could not collect capabilities: " + throwable);
            ErrorReporter.capture("capabilities", throwable);
            return false;
        }
    }
}
