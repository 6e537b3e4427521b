/*
 * Turns the loosely typed values read from the legacy tables into the UUIDs, texts, IPs, epoch
 * millis, numbers, flags and public ids that the import stores. Each converter first passes its
 * input through clean, which trims it and maps null, blank and the text "null" to null. toMillis
 * builds on toLong, and toPublicId builds on ShortId.normalize. No converter keeps state, so they
 * can be called in any order and from any thread.
 */
package de.sysabex.staffcore.module.legacyimport;

import de.sysabex.staffcore.core.util.ShortId;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Converts raw {@code ResultSet.getObject} values of the legacy tables. Those columns were loosely
 * typed (UUIDs with or without dashes, times as seconds, millis or DATETIME, flags as numbers or
 * text), so every converter accepts the forms seen there and returns null (or the fallback) for
 * anything unusable instead of throwing, which would abort the whole import.
 */
final class LegacyValues {

    /**
     * Only the full 8-4-4-4-12 hex form passes, which is the one check that stands between text
     * and UUID.fromString.
     */
    private static final Pattern DASHED_UUID =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    /**
     * Thirty-two hex digits without dashes; toUuid inserts the dashes and then checks the text
     * against DASHED_UUID.
     */
    private static final Pattern PLAIN_UUID = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Pattern IPV4 =
            Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * A loose prefilter of hex digits, dots and at least one colon; InetAddress does the real IPv6
     * validation.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");
    /**
     * Checked after normalization, so only 1 to 16 uppercase letters and digits are accepted.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[A-Z0-9]{1,16}");
    /** Same rule as LegacyImporter.expiry: smaller values are epoch seconds. */
    static final long SECONDS_LIMIT = 100_000_000_000L;

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private LegacyValues() {
    }

    /** A UUID, or null for missing values and for text that is not one (e.g. a staff name). */
    static UUID toUuid(Object value) {
        if (value instanceof UUID) {
            return (UUID) value;
        }
        // ByteBuffer reads big-endian, and Java evaluates arguments left to right, so the first
        // eight bytes give the most significant half. A byte array of any other length falls
        // through to clean, whose array toString fails both patterns and gives null.
        if (value instanceof byte[] && ((byte[]) value).length == 16) {
            ByteBuffer bytes = ByteBuffer.wrap((byte[]) value);
            return new UUID(bytes.getLong(), bytes.getLong());
        }
        String text = clean(value);
        if (text == null) {
            return null;
        }
        if (PLAIN_UUID.matcher(text).matches()) {
            // For example, "0123456789abcdef0123456789abcdef" becomes
            // "01234567-89ab-cdef-0123-456789abcdef".
            text = text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16)
                    + "-" + text.substring(16, 20) + "-" + text.substring(20);
        }
        // UUID.fromString alone would also accept short forms like "1-2-3-4-5".
        return DASHED_UUID.matcher(text).matches() ? UUID.fromString(text) : null;
    }

    /** Trimmed text cut to {@code max} characters, or {@code fallback}; never null. */
    static String text(Object value, String fallback, int max) {
        String text = clean(value);
        if (text == null) {
            return fallback;
        }
        // For example, " abcdef " with max 3 is trimmed first and gives "abc". Missing input gives
        // the fallback as is, which is not cut to max.
        return text.length() > max ? text.substring(0, max) : text;
    }

    /**
     * A plain IP address as the platforms report it ({@code getHostAddress()}), so imported IPs
     * match live IP-ban checks. Accepts forms like {@code /1.2.3.4:25565} or {@code [::1]}.
     */
    static String toIp(Object value) {
        String text = clean(value);
        if (text == null) {
            return null;
        }
        // "host/1.2.3.4:port" is how InetSocketAddress prints.
        text = text.substring(text.lastIndexOf('/') + 1);
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            // A bracketed IPv6 form like "[::1]:25565" keeps only "::1". Without a closing
            // bracket, only the opening one is dropped.
            text = end < 0 ? text.substring(1) : text.substring(1, end);
        } else if (text.indexOf(':') == text.lastIndexOf(':') && text.indexOf(':') > 0) {
            // exactly one colon: IPv4 with a port
            text = text.substring(0, text.indexOf(':'));
        }
        if (IPV4.matcher(text).matches()) {
            return text;
        }
        // Forty-five characters is the longest textual IPv6 form, the one with an embedded IPv4
        // tail.
        if (!IPV6.matcher(text).matches() || text.length() > 45) {
            return null;
        }
        try {
            // Only IPv6 literals get here; for those getByName does no DNS lookup and throws for
            // invalid text. It also brings the text into the platforms' spelling.
            return InetAddress.getByName(text).getHostAddress();
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    /** Epoch milliseconds, or null for missing and non-positive values. */
    static Long toMillis(Object value) {
        long millis;
        if (value instanceof Date) {
            // also java.sql.Timestamp and java.sql.Date
            millis = ((Date) value).getTime();
        } else if (value instanceof LocalDateTime) {
            // A DATETIME has no zone, so it is read in the JVM's default zone, and the same value
            // can give different millis on different hosts.
            millis = ((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } else if (value instanceof LocalDate) {
            millis = ((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } else {
            Long number = toLong(value);
            if (number == null) {
                return null;
            }
            // For example, 1_700_000_000 is below the limit, so it is taken as seconds and becomes
            // 1_700_000_000_000, while 1_700_000_000_000 is kept as millis.
            millis = number < SECONDS_LIMIT ? number * 1000L : number;
        }
        // Zero and negative values come out as null, not as a time.
        return millis > 0 ? millis : null;
    }

    /** The raw number, without any unit conversion, or null. */
    static Long toLong(Object value) {
        if (value instanceof Number) {
            // longValue drops any fraction, so 12.9 becomes 12. Text must be a plain integer, so
            // "12.0" gives null.
            return ((Number) value).longValue();
        }
        String text = clean(value);
        if (text == null) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** {@code true}, a non-zero number, or the text true/1/yes; everything else is false. */
    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        String text = clean(value);
        if (text == null) {
            return false;
        }
        // Locale.ROOT makes "YES" compare the same on every default locale. Texts such as "no",
        // "0" or "on" give false.
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.equals("true") || lower.equals("1") || lower.equals("yes");
    }

    /**
     * The old public id in {@link ShortId#normalize} form, so {@code /unban #<old id>} still finds
     * it, or null when it cannot serve as one (the importer then draws a new id).
     */
    static String toPublicId(Object value) {
        String text = clean(value);
        if (text == null) {
            return null;
        }
        // For example, " #ab12cd " becomes "AB12CD". Results over 16 characters, or with other
        // symbols, are rejected.
        String id = ShortId.normalize(text);
        return PUBLIC_ID.matcher(id).matches() ? id : null;
    }

    /** Trimmed text, or null for null, blank and the text "null". */
    private static String clean(Object value) {
        if (value == null) {
            return null;
        }
        // Any object goes through its toString here, so "NULL" and "  " both count as missing.
        String text = value.toString().trim();
        return text.isEmpty() || text.equalsIgnoreCase("null") ? null : text;
    }
}
