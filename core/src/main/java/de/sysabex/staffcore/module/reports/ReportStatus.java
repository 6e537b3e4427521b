package de.sysabex.staffcore.module.reports;

import java.util.Locale;

/** Lifecycle states of a report. */
public enum ReportStatus {

    OPEN,
    CLAIMED,
    ACCEPTED,
    DENIED;

    /**
     * Only ACCEPTED and DENIED are closed; close() rejects any other result.
     */
    public boolean isClosed() {
        return this == ACCEPTED || this == DENIED;
    }

    /** Lowercase key used for messages. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
