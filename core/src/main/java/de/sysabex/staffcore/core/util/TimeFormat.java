/*
 * Turns epoch milliseconds into text in the configured pattern; the zone is bound into the
 * formatter once at construction, so each format call only wraps the millis in an Instant.
 */
package de.sysabex.staffcore.core.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * The configured date/time format ({@code date-format}). Backed by a DateTimeFormatter, which is
 * immutable and so safe to share with async tasks.
 */
public final class TimeFormat {

    private final DateTimeFormatter formatter;

    /** @throws IllegalArgumentException for an invalid pattern */
    public TimeFormat(String pattern, TimeZone zone) {
        this.formatter = DateTimeFormatter.ofPattern(pattern).withZone(zone.toZoneId());
    }

    public String format(long epochMillis) {
        return formatter.format(Instant.ofEpochMilli(epochMillis));
    }
}
