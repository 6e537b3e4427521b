/*
 * Makes and reads the short random ids players type. next picks each character independently and
 * uniformly from 36 upper-case letters and digits. normalize brings typed input into that same
 * stored form, so lookups can compare strings exactly.
 */
package de.sysabex.staffcore.core.util;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Short public ids such as {@code K3X9QA} that players type in commands ({@code /unban #K3X9QA}).
 * Random, not unique by themselves: callers check the table and draw again on a collision.
 */
public final class ShortId {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ShortId() {
    }

    /** A random id of {@code length} upper-case letters and digits. */
    public static String next(int length) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return new String(out);
    }

    /** Typed input in stored form: trimmed, without a leading {@code #}, upper case. */
    public static String normalize(String input) {
        String id = input.trim();
        if (id.startsWith("#")) {
            // Trims again after the hash, so " # k3x9qa " becomes "K3X9QA".
            id = id.substring(1).trim();
        }
        // Locale.ROOT, so a Turkish server locale does not turn "i" into a dotted capital.
        return id.toUpperCase(Locale.ROOT);
    }
}
