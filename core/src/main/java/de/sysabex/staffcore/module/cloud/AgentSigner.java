/*
 * Computes HMAC-SHA256 of a UTF-8 message under a UTF-8 key and returns it as 64 lowercase hex
 * characters. A new Mac is made per call, so concurrent callers share no Mac state.
 */
package de.sysabex.staffcore.module.cloud;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 as lowercase hex: signs agent requests with the pairing secret and hashes IP
 * addresses with the ip_hash_key before they leave the server.
 */
final class AgentSigner {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private AgentSigner() {
    }

    static String hmacHex(final String key, final String message) {
        final byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            // SecretKeySpec refuses an empty key. HMAC pads every key with zeros to the block
            // size, so one zero byte gives the same result as the empty key, which IP hashing
            // uses before pairing has handed out an ip_hash_key.
            mac.init(new SecretKeySpec(raw.length == 0 ? new byte[1] : raw, "HmacSHA256"));
            final byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, so 64 characters.
            final char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The shift takes the high nibble; masking with 0xF undoes sign extension, so byte
                // -1 (0xFF) yields 15 and is written "f".
                hex[i * 2] = HEX[(digest[i] >> 4) & 0xF];
                hex[i * 2 + 1] = HEX[digest[i] & 0xF];
            }
            return new String(hex);
        } catch (final GeneralSecurityException ex) {
            // Every JRE ships HmacSHA256.
            throw new IllegalStateException(ex);
        }
    }
}
