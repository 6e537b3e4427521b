package de.sysabex.staffcore.modded;

import java.util.Arrays;
import java.util.Locale;

/**
 * String handling for command lines and related client input: splitting
 * arguments, suggestion matching, locales and item paths.
 */
public final class CommandArguments {

    /**
     * Zero length, so one shared instance cannot be changed by callers.
     */
    private static final String[] NONE = new String[0];

    private CommandArguments() {
    }

    /**
     * Arguments for EXECUTING a command: one word per space; trailing empty
     * words are dropped, inner empty words are kept.
     */
    public static String[] forExecution(String line) {
        // Null and empty lines both give no arguments.
        if (line == null || line.isEmpty()) return NONE;
        // "a  b " splits into ["a", "", "b", ""]. The trailing empty word is dropped, giving ["a",
        // "", "b"].
        String[] raw = line.split(" ", -1); // -1 keeps a trailing separator
        int end = raw.length;
        while (end > 0 && raw[end - 1].isEmpty()) end--;
        return end == raw.length ? raw : Arrays.copyOf(raw, end);
    }

    /**
     * Arguments for SUGGESTING. Deliberately not {@link #forExecution}: the trailing
     * empty kept after a space is what makes NEXT-word suggestions possible —
     * {@code "msg alice "} must answer with every player, not with nothing.
     */
    public static String[] forSuggestions(String remaining) {
        // "msg alice " gives ["msg", "alice", ""]. Null or empty input gives [""], never an empty
        // array.
        return remaining == null || remaining.isEmpty()
                ? new String[]{""} : remaining.split(" ", -1);
    }

    /**
     * Where the last word starts — the replacement offset for a completion.
     * Input without a space starts at 0.
     */
    public static int lastArgumentOffset(String remaining) {
        // "alice bo" gives 6. Input without a space gives -1 + 1 = 0.
        return remaining == null ? 0 : remaining.lastIndexOf(' ') + 1;
    }

    /** Case-insensitive prefix match of a suggestion against the typed word. */
    public static boolean matches(String suggestion, String prefix) {
        // An empty prefix matches every suggestion.
        return suggestion.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    /**
     * A client language as {@link Locale}: Minecraft writes underscore tags and
     * {@link Locale#forLanguageTag} expects hyphens. Null if no language can be
     * read from it.
     */
    public static Locale locale(String clientLanguage) {
        // Null or empty input yields null without parsing.
        if (clientLanguage == null || clientLanguage.isEmpty()) return null;
        Locale locale = Locale.forLanguageTag(clientLanguage.replace('_', '-'));
        // "en_us" becomes en-US. A tag that yields no language gives null instead of an empty
        // Locale.
        return locale.getLanguage().isEmpty() ? null : locale;
    }

    /**
     * The lower-cased item path for a material name ("diamond_axe"); null if
     * it contains characters outside {@code a-z 0-9 _ . / -}.
     */
    public static String itemPath(String material) {
        if (material == null || material.isEmpty()) return null;
        // Lower-cased before checking, so "DIAMOND_AXE" passes as "diamond_axe". A namespaced name
        // such as "minecraft:stone" is rejected, because ':' is not allowed.
        String path = material.toLowerCase(Locale.ROOT);
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '/' || c == '-')) return null;
        }
        return path;
    }
}
