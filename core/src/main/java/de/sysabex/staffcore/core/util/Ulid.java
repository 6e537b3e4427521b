/*
 * Builds time-ordered 26-character ids. next reads the clock under a class-wide lock, then either
 * draws fresh random bits or counts the previous ones up by one, and encode writes time and
 * randomness as fixed-width base32 groups. lastTime, randomHigh and randomLow are shared by all
 * callers and touched only inside the synchronized next.
 */
package de.sysabex.staffcore.core.util;

import java.security.SecureRandom;

/**
 * ULIDs: 26 characters of Crockford base32 (upper case), a 48-bit millisecond time stamp followed
 * by 80 random bits. Ids sort by creation time as plain strings, which the outbox order and the
 * "newest first" tie-breakers rely on. Within one millisecond the random part is counted up
 * instead of drawn again, so ids made by this process never sort out of order.
 */
public final class Ulid {

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    /**
     * Mask for the bits that fit in eight base32 characters (8 × 5 = 40).
     */
    private static final long LOW_40_BITS = (1L << 40) - 1;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static long lastTime = -1;
    // the 80 random bits: 16 high and 64 low
    private static int randomHigh;
    private static long randomLow;

    private Ulid() {
    }

    public static synchronized String next() {
        long time = System.currentTimeMillis();
        if (time > lastTime) {
            lastTime = time;
            randomHigh = RANDOM.nextInt(1 << 16);
            randomLow = RANDOM.nextLong();
        } else {
            // Same millisecond (or the clock went back): keep the last time and count up.
            time = lastTime;
            randomLow++;
            // randomLow wrapped from all ones to zero, so the carry moves into randomHigh like the
            // next digit of an 80-bit counter.
            if (randomLow == 0 && ++randomHigh == 1 << 16) {
                // 2^80 ids in one millisecond cannot happen in practice; fail rather than wrap.
                throw new IllegalStateException("ULID random part exhausted");
            }
        }
        char[] out = new char[26];
        // Ten characters hold 50 bits, so the 48-bit time is written with two zero bits on top.
        encode(out, 0, 10, time);
        // Characters 10 to 17 carry the upper 40 random bits: the 16 of randomHigh placed above
        // the top 24 of randomLow (64 minus 40).
        encode(out, 10, 8, ((long) randomHigh << 24) | (randomLow >>> 40));
        encode(out, 18, 8, randomLow & LOW_40_BITS);
        return new String(out);
    }

    /** Writes the low {@code 5 * count} bits of {@code value} as {@code count} characters. */
    private static void encode(char[] out, int offset, int count, long value) {
        for (int i = offset + count - 1; i >= offset; i--) {
            // Fills from the right, five bits per character, so the most significant group ends up
            // first.
            out[i] = ALPHABET[(int) (value & 31)];
            value >>>= 5;
        }
    }
}
