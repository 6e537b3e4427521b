/*
 * Decides per player whether a chat message may pass and returns a Verdict naming the first check
 * that failed. check runs the checks in a fixed order: blocked words, then links when enabled,
 * then the interval and repeat checks against the player's history, then capitals. Only a message
 * that passes every check is stored in the shared concurrent per-player map that later calls
 * compare against. Configured blocked words and incoming text go through the same normalization
 * (lower case, leet digits and symbols turned into letters, separators removed, runs of a
 * character collapsed), so both sides compare in one form.
 */
package de.sysabex.staffcore.module.chat;

import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.serialize.SerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory part of the chat module: decides whether a message may be sent.
 *
 * <p>The configuration is fixed per instance; on reload a new filter replaces the old one.
 */
final class ChatFilter {

    /**
     * Outcome of check; key() gives the lower-case name, e.g. "caps" for CAPS, which the module
     * uses as a message key suffix and as the logged block reason.
     */
    enum Verdict {
        OK, WORD, LINK, SPAM, REPEAT, CAPS;

        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final Pattern LINK = Pattern.compile(
            "(?i)(?:https?://|www\\.)\\S+|\\b((?:[a-z0-9-]+\\.)+(?:com|net|org|de|at|ch|io|gg|me|xyz|eu|co|tv|ru|uk|info|biz|cc|to|nl|fr|pl|es|it|us|online|shop|store|link|club|fun|site))\\b");

    /**
     * When false, check returns OK for every message and records nothing.
     */
    private final boolean filterEnabled;
    /** Complete blocked words, compared as whole tokens. */
    private final List<String> wholeWords;
    /** Parts ('*'), searched as substring anywhere in the word. */
    private final List<String> partWords;
    /**
     * Minimum gap in milliseconds between two accepted messages of a player; negative values are
     * clamped to 0, and 0 disables the check.
     */
    private final long minIntervalMillis;
    /**
     * Window in milliseconds in which an identical normalized message counts as a repeat; 0
     * disables the check.
     */
    private final long repeatMillis;
    /**
     * Highest allowed share of upper-case letters in percent; 0 or less disables the caps check.
     */
    private final int capsPercent;
    /**
     * Messages with fewer letters than this are never judged as caps; kept at least 1.
     */
    private final int capsMinLetters;
    private final boolean blockLinks;
    /**
     * Trimmed, lower-case domains; a host passes when it equals one of them or is a subdomain of
     * one.
     */
    private final List<String> allowedDomains;

    /** Last accepted message per player. */
    private final Map<UUID, Last> last = new ConcurrentHashMap<>();

    /**
     * A player's last accepted message: its normalized text and the timestamp that was passed to
     * check.
     */
    private static final class Last {
        final String normalized;
        final long at;

        Last(String normalized, long at) {
            this.normalized = normalized;
            this.at = at;
        }
    }

    /**
     * Both lists must be non-null, since they are iterated directly. Blocked words are split into
     * whole-token entries and '*'-prefixed part entries, each normalized with letters then
     * collapse; null, blank or empty-after-normalization entries are dropped. For example "*B4d"
     * becomes the part "bad" and "Hello" becomes the whole word "helo".
     */
    ChatFilter(boolean filterEnabled, List<String> blockedWords, long minIntervalMillis, long repeatSeconds,
               int capsPercent, int capsMinLetters, boolean blockLinks, List<String> allowedDomains) {
        this.filterEnabled = filterEnabled;

        List<String> whole = new ArrayList<>();
        List<String> part = new ArrayList<>();
        for (String raw : blockedWords) {
            if (raw == null || raw.trim().isEmpty()) {
                continue;
            }
            String word = raw.trim();
            if (word.startsWith("*")) {
                String stripped = collapse(letters(word.substring(1)));
                if (!stripped.isEmpty()) {
                    part.add(stripped);
                }
            } else {
                String full = collapse(letters(word));
                if (!full.isEmpty()) {
                    whole.add(full);
                }
            }
        }
        this.wholeWords = Collections.unmodifiableList(whole);
        this.partWords = Collections.unmodifiableList(part);

        this.minIntervalMillis = Math.max(0, minIntervalMillis);
        // Clamped before scaling, so the default of 30 seconds becomes 30000 ms.
        this.repeatMillis = Math.max(0, repeatSeconds) * 1000L;
        this.capsPercent = capsPercent;
        this.capsMinLetters = Math.max(1, capsMinLetters);
        this.blockLinks = blockLinks;

        List<String> domains = new ArrayList<>();
        for (String d : allowedDomains) {
            if (d != null && !d.trim().isEmpty()) {
                domains.add(d.trim().toLowerCase(Locale.ROOT));
            }
        }
        this.allowedDomains = Collections.unmodifiableList(domains);
    }

    /**
     * Reads each setting from fixed config paths, with defaults for missing values: filter on, no
     * blocked words, 1000 ms interval, 30 s repeat window, caps above 70 percent from 8 letters,
     * links not blocked and no allowed domains.
     */
    static ChatFilter from(ConfigurationNode root) throws SerializationException {
        return new ChatFilter(
                root.node("filter", "enabled").getBoolean(true),
                root.node("filter", "blocked-words").getList(String.class, Collections.emptyList()),
                root.node("spam", "min-interval-ms").getLong(1000L),
                root.node("spam", "repeat-seconds").getLong(30L),
                root.node("caps", "max-percent").getInt(70),
                root.node("caps", "min-letters").getInt(8),
                root.node("links", "block").getBoolean(false),
                root.node("links", "allowed-domains").getList(String.class, Collections.emptyList()));
    }

    /** Checks a message; accepted messages are remembered for the spam and repeat checks. */
    Verdict check(UUID player, String original, long now) {
        // Neither case records anything, so it does not affect the interval or repeat checks.
        if (!filterEnabled || original == null) {
            return Verdict.OK;
        }

        // Word and link rejections return before the history lookup, and rejected messages are
        // never stored, so a blocked message does not restart the interval.
        if (containsBlockedWord(original)) {
            return Verdict.WORD;
        }

        if (blockLinks && containsForeignLink(original)) {
            return Verdict.LINK;
        }

        // The same normalization as blocked words: "Hiii!!" and "hi" both become "hi", so they
        // count as the same message for the repeat check.
        String normalized = collapse(letters(original));
        Last previous = last.get(player);
        if (previous != null) {
            // Measured from the last accepted message; with 1000 ms, a message 400 ms after it
            // gives SPAM. Running first, it also reports a fast duplicate as SPAM rather than
            // REPEAT.
            if (minIntervalMillis > 0 && now - previous.at < minIntervalMillis) {
                return Verdict.SPAM;
            }
            // A message with no letters or digits normalizes to empty and never counts as a
            // repeat.
            if (repeatMillis > 0 && !normalized.isEmpty()
                    && normalized.equals(previous.normalized) && now - previous.at < repeatMillis) {
                return Verdict.REPEAT;
            }
        }

        if (tooManyCapitals(original)) {
            return Verdict.CAPS;
        }

        // Reached only when every check passed; this entry becomes the reference for the player's
        // next message.
        last.put(player, new Last(normalized, now));
        return Verdict.OK;
    }

    /**
     * The player's next message then faces no interval or repeat check.
     */
    void forget(UUID player) {
        last.remove(player);
    }

    /**
     * Each token is collapsed and rejected on an exact match with a whole word or a substring
     * match with any part. "l0000ser" is lower-cased and leet-mapped to "looooser", then collapsed
     * to "loser"; spaced letters like "b a d" join into "bad".
     */
    boolean containsBlockedWord(String message) {
        if (wholeWords.isEmpty() && partWords.isEmpty()) {
            return false;
        }
        for (String token : tokens(message)) {
            String word = collapse(token);
            if (wholeWords.contains(word)) {
                return true;
            }
            for (String part : partWords) {
                if (word.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true at the first matched link whose host is not allowed; with no allowed domains,
     * every matched link counts as foreign.
     */
    boolean containsForeignLink(String message) {
        Matcher matcher = LINK.matcher(message);
        while (matcher.find()) {
            String host = host(matcher.group());
            if (!allowed(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With "example.com" allowed, "shop.example.com" passes, while "badexample.com" does not,
     * because the suffix check requires the dot.
     */
    private boolean allowed(String host) {
        for (String domain : allowedDomains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    private static String host(String link) {
        String value = link.toLowerCase(Locale.ROOT).replaceFirst("^https?://", "");
        int cut = value.length();
        for (char c : new char[]{'/', '?', '#', ':'}) {
            int i = value.indexOf(c);
            if (i >= 0 && i < cut) {
                cut = i;
            }
        }
        value = value.substring(0, cut);
        return value.startsWith("www.") ? value.substring(4) : value;
    }

    /**
     * Counts only letters; compares in integers without division and rejects only when the
     * upper-case share strictly exceeds the limit. With 10 letters and 70 percent, 8 upper gives
     * 800 > 700 and so CAPS, while 7 upper gives 700, which passes.
     */
    private boolean tooManyCapitals(String message) {
        if (capsPercent <= 0) {
            return false;
        }
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) {
                    upper++;
                }
            }
        }
        return letters >= capsMinLetters && upper * 100 > letters * capsPercent;
    }

    /** Splits the message into words, single letters ("h a r i") are joined. */
    static List<String> tokens(String message) {
        // Leet mapping runs before the split, so '@' and '$' become letters and stay inside words
        // instead of acting as separators.
        String[] raw = leet(message.toLowerCase(Locale.ROOT)).split("[^\\p{L}\\p{N}]+");
        List<String> tokens = new ArrayList<>();
        StringBuilder singles = new StringBuilder();
        for (String part : raw) {
            if (part.isEmpty()) {
                continue;
            }
            // One-character pieces collect in singles; a longer piece or the end flushes them as
            // one token, but only when two or more were joined, so a lone letter is dropped. "h a
            // r i ok" gives "hari" and "ok".
            if (part.length() == 1) {
                singles.append(part);
            } else {
                if (singles.length() > 1) {
                    tokens.add(singles.toString());
                }
                singles.setLength(0);
                tokens.add(part);
            }
        }
        if (singles.length() > 1) {
            tokens.add(singles.toString());
        }
        return tokens;
    }

    /** Only letters and digits, leet normalized, lower case. */
    static String letters(String message) {
        // Unlike tokens, separators are removed rather than split on, so the whole message becomes
        // one string.
        return leet(message.toLowerCase(Locale.ROOT)).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /** Collapses repetitions: "loooser" -> "loser". */
    static String collapse(String word) {
        // Keeps a character only when it differs from the one before it, so every run shrinks to
        // one character; this also turns "hello" into "helo", which is why blocked words are
        // collapsed the same way.
        StringBuilder out = new StringBuilder(word.length());
        char previous = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c != previous) {
                out.append(c);
            }
            previous = c;
        }
        return out.toString();
    }

    /**
     * One-for-one mapping of a fixed set of digits and symbols to letters; the length is
     * unchanged, and all other characters pass through as they are.
     */
    private static String leet(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '1':
                    out.append('i');
                    break;
                case '3':
                    out.append('e');
                    break;
                case '4':
                case '@':
                    out.append('a');
                    break;
                case '0':
                    out.append('o');
                    break;
                case '5':
                case '$':
                    out.append('s');
                    break;
                case '7':
                    out.append('t');
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
