package de.sysabex.staffcore.core.util;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as players type them: a number with a unit, optionally several in a row
 * ({@code 30m}, {@code 12h}, {@code 7d}, {@code 1d12h}). Units: {@code s}, {@code m} (minutes),
 * {@code h}, {@code d}, {@code w}, {@code mo} (30 days), {@code y} (365 days); case does not
 * matter. Words like {@code perma} mean permanent and give -1, which every caller maps to "no
 * end".
 */
public final class DurationParser {

    private static final long PERMANENT = -1L;

    private static final Set<String> PERMANENT_TOKENS =
            Set.of("perma", "perm", "permanent", "forever", "never");
    // "mo" comes before "m" so that 1mo is a month and not one minute followed by garbage.
    private static final Pattern PART = Pattern.compile("(\\d+)(mo|s|m|h|d|w|y)");

    private static final long SECOND = 1_000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private DurationParser() {
    }

    public static boolean isValid(String input) {
        try {
            parseMillis(input);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * @return the length in milliseconds (always positive), or -1 for a permanent token
     * @throws IllegalArgumentException for anything else, e.g. a bare number, an unknown unit or 0
     */
    public static long parseMillis(String input) {
        if (input == null) {
            throw new IllegalArgumentException("No duration given");
        }
        String text = input.trim().toLowerCase(Locale.ROOT);
        if (PERMANENT_TOKENS.contains(text)) {
            return PERMANENT;
        }
        Matcher matcher = PART.matcher(text);
        long total = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            try {
                long amount = Long.parseLong(matcher.group(1));
                total = Math.addExact(total, Math.multiplyExact(amount, unit(matcher.group(2))));
            } catch (ArithmeticException | NumberFormatException ex) {
                throw new IllegalArgumentException("Duration too long: " + input);
            }
            end = matcher.end();
        }
        // Every character must belong to a part; "10", "5x" or "1h30" are not durations.
        if (end == 0 || end != text.length()) {
            throw new IllegalArgumentException("Invalid duration: " + input);
        }
        if (total <= 0) {
            // A zero-length punishment or maintenance window would end the moment it starts.
            throw new IllegalArgumentException("Duration must be longer than 0: " + input);
        }
        return total;
    }

    /**
     * Compact text such as {@code 7d 3h 20m}: days, hours, minutes and seconds that are not 0.
     * Anything under one second (including a remaining time that has run out) is {@code 0s}.
     */
    public static String format(long millis) {
        long rest = Math.max(0, millis) / SECOND;
        StringBuilder out = new StringBuilder();
        rest = append(out, rest, DAY / SECOND, "d");
        rest = append(out, rest, HOUR / SECOND, "h");
        rest = append(out, rest, MINUTE / SECOND, "m");
        append(out, rest, 1, "s");
        return out.length() == 0 ? "0s" : out.toString();
    }

    private static long append(StringBuilder out, long seconds, long unitSeconds, String unit) {
        long amount = seconds / unitSeconds;
        if (amount > 0) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(amount).append(unit);
        }
        return seconds % unitSeconds;
    }

    private static long unit(String unit) {
        switch (unit) {
            case "s": return SECOND;
            case "m": return MINUTE;
            case "h": return HOUR;
            case "d": return DAY;
            case "w": return 7 * DAY;
            case "mo": return 30 * DAY;
            case "y": return 365 * DAY;
            default: throw new IllegalArgumentException("Unknown unit: " + unit);
        }
    }
}
