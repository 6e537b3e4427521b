package de.sysabex.staffcore.module.cloud;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Per-key retry schedule for downloads.
 *
 * <p>Failure count and due time are tracked independently for each key and
 * cleared as soon as that key succeeds.
 */
final class DownloadBackoff {
    static final long MIN_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(1);
    static final long MAX_DELAY_MILLIS = TimeUnit.HOURS.toMillis(1);

    private static final class Attempt {
        final int failures;
        final long notBefore;

        Attempt(int failures, long notBefore) {
            this.failures = failures;
            this.notBefore = notBefore;
        }
    }

    /**
     * Keys with no entry have never failed, or last succeeded.
     */
    private final Map<String, Attempt> attempts = new ConcurrentHashMap<>();

    boolean due(String key, long now) {
        Attempt attempt = attempts.get(key);
        // A key with no recorded failure is always due.
        return attempt == null || now >= attempt.notBefore;
    }

    long failed(String key, long now) {
        Attempt previous = attempts.get(key);
        // The count starts at 1 and grows until succeeded() clears it.
        int failures = previous == null ? 1 : previous.failures + 1;
        long delay = delay(failures);
        attempts.put(key, new Attempt(failures, now + delay));
        return delay;
    }

    void succeeded(String key) {
        attempts.remove(key);
    }

    /** Drops schedules for keys not in the given set. */
    void retain(Set<String> keys) {
        // retainAll on the key view removes the matching entries from the map itself.
        attempts.keySet().retainAll(keys);
    }

    /** 1 minute, doubled per consecutive failure, capped at 1 hour. */
    static long delay(int failures) {
        // Counts of 0 or less act as 1. The shift stops at 6 because 1 << 6 is 64 minutes, already
        // above the cap. That gives 1, 2, 4, 8, 16, 32 and then 60 minutes, and no overflow for
        // large counts.
        int shift = Math.min(Math.max(failures, 1) - 1, 6);
        return Math.min(MIN_DELAY_MILLIS << shift, MAX_DELAY_MILLIS);
    }
}
