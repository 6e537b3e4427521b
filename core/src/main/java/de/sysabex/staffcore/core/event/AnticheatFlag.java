/*
 * Holds one anticheat detection as read-only values: the reporting source, the player's id and
 * reported name, the check, a detail text and a violations level.
 */
package de.sysabex.staffcore.core.event;

import java.util.UUID;

/**
 * One anticheat detection, stamped with the time it was created.
 */
public final class AnticheatFlag {
    private final String source;
    private final UUID uniqueId;
    private final String name;
    private final String check;
    private final String detail;
    private final double violations;
    private final long createdAt;

    public AnticheatFlag(String source, UUID uniqueId, String name, String check, String detail,
            double violations) {
        this.source = source;
        this.uniqueId = uniqueId;
        this.name = name;
        this.check = check;
        this.detail = detail;
        this.violations = violations;
        // The timestamp is read from the system clock in epoch milliseconds when the object is
        // built, not passed in. It therefore marks when this flag was created, not when the
        // anticheat detected the behaviour.
        this.createdAt = System.currentTimeMillis();
    }

    /** Which source produced this flag. */
    public String source() {
        return source;
    }

    public UUID uniqueId() {
        return uniqueId;
    }

    /** The player name as reported by the anticheat. */
    public String name() {
        return name;
    }

    public String check() {
        return check;
    }

    public String detail() {
        return detail;
    }

    public double violations() {
        return violations;
    }

    public long createdAt() {
        return createdAt;
    }
}
