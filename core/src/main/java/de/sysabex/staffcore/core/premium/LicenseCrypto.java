/*
 * Static helpers that verify Ed25519 signatures, compute SHA-256 checksums and decrypt module
 * artifacts. verify and sha256 are public. The package-private moduleKey and decrypt work as a
 * pair: decrypt takes the SecretKey that moduleKey derives from the server secret, module id and
 * version, together with the envelope's nonce. verify turns every problem into false, while
 * moduleKey and decrypt throw GeneralSecurityException.
 */
package de.sysabex.staffcore.core.premium;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptography behind licences, licensed module artifacts and signed plugin updates, with JDK
 * algorithms only:
 * <ul>
 *     <li>signatures: Ed25519 over the raw bytes; the public key is Base64 of its X.509
 *     (SubjectPublicKeyInfo) encoding, optionally between PEM BEGIN/END lines;</li>
 *     <li>checksums: SHA-256 as 64 lowercase hex characters;</li>
 *     <li>artifact keys: HMAC-SHA256 keyed with the server secret over
 *     {@code "staffcore-module|<id>|<version>"}, used as an AES-256 key;</li>
 *     <li>artifacts: AES-GCM with a 128-bit tag and the envelope's nonce.</li>
 * </ul>
 * Nothing here holds or makes a key: without the vendor's public key nothing verifies.
 */
public final class LicenseCrypto {

    private static final String SIGNATURE_ALGORITHM = "Ed25519";
    /**
     * The trailing bar separates the context from the module id; the version follows after a
     * second bar.
     */
    private static final String MODULE_KEY_CONTEXT = "staffcore-module|";
    private static final int GCM_TAG_BITS = 128;

    private LicenseCrypto() {
    }

    /**
     * True only when {@code signature} is a valid signature of {@code data} by {@code publicKey}.
     * A malformed key or signature is simply not valid, so callers need no exception handling.
     */
    public static boolean verify(String publicKey, byte[] data, byte[] signature) {
        // A null argument returns false before any algorithm lookup.
        if (publicKey == null || data == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(decodePublicKey(publicKey));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException ex) {
            return false;
        }
    }

    /** SHA-256 of {@code data} as 64 lowercase hex characters. */
    public static String sha256(byte[] data) {
        try {
            // The 32 digest bytes become 64 hex characters, and HexFormat.of() writes them in
            // lowercase.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException ex) {
            // every Java runtime must provide SHA-256
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The key of one module artifact. It depends on id and version as well as on the secret, so
     * an artifact only decrypts for the licence entry and server it was made for.
     */
    static SecretKey moduleKey(String serverSecret, String moduleId, String version)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The secret's UTF-8 bytes are the HMAC key, so a different secret changes every derived
        // artifact key.
        mac.init(new SecretKeySpec(serverSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Example: module chat at version 1.2 gives the input "staffcore-module|chat|1.2".
        // HMAC-SHA256 always outputs 32 bytes, which is exactly an AES-256 key.
        byte[] key = mac.doFinal((MODULE_KEY_CONTEXT + moduleId + "|" + version).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Authenticated decryption: a wrong key, nonce or any changed byte throws instead of returning
     * garbage.
     */
    static byte[] decrypt(SecretKey key, byte[] nonce, byte[] ciphertext) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, the last 16 bytes of the ciphertext are the tag. doFinal checks the
        // tag and throws AEADBadTagException on a mismatch.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, nonce));
        return cipher.doFinal(ciphertext);
    }

    private static PublicKey decodePublicKey(String text) throws GeneralSecurityException {
        // Drops PEM armour lines and all whitespace, leaving the Base64 body.
        String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] encoded = Base64.getDecoder().decode(base64);
        // Bytes that are not an Ed25519 SubjectPublicKeyInfo make generatePublic throw, and verify
        // turns that into false.
        return KeyFactory.getInstance(SIGNATURE_ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
    }
}
