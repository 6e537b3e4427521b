package de.sysabex.staffcore.core.staff;

import java.util.List;
import java.util.UUID;

/** Read access to flags that the configured anticheat integration recorded for a player. */
public interface AnticheatLog {
    /** Per-check summary of a player's flags since the given time. */
    List<Summary> summary(UUID uniqueId, long since);

    /**
     * Immutable per-check aggregate; source names the integration that recorded the flags.
     */
    final class Summary {
        private final String source;
        private final String check;
        private final int flags;
        /**
         * A double, so fractional violation levels are kept rather than truncated.
         */
        private final double maxViolations;
        private final long lastAt;

        public Summary(String source, String check, int flags, double maxViolations, long lastAt) {
            this.source = source;
            this.check = check;
            this.flags = flags;
            this.maxViolations = maxViolations;
            this.lastAt = lastAt;
        }

        public String source() { return source; }
        public String check() { return check; }
        public int flags() { return flags; }
        public double maxViolations() { return maxViolations; }
        public long lastAt() { return lastAt; }
    }
}
