/*
 * Turns a signed document into an immutable license. verify first checks the signature over the
 * Base64-decoded payload bytes, and only then parses those bytes as JSON claims. It then matches
 * the server id, requires a numeric expiry and keeps only the module entries whose fields pass
 * strict format checks. Any failure yields null rather than a partial license, and isValid
 * compares the expiry against a time the caller supplies.
 */
package de.sysabex.staffcore.core.premium;

import de.sysabex.staffcore.core.util.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A signed authorization package, bound to one server identity and valid until its time stamp. */
public final class License {
    /** One authorized module that can be downloaded and verified. */
    public static final class Entry {
        public final String id;
        public final String version;
        /**
         * Must be exactly 64 lowercase hex characters; an entry with any other form is dropped
         * during verification.
         */
        public final String sha256;

        Entry(String id, String version, String sha256) {
            this.id = id;
            this.version = version;
            this.sha256 = sha256;
        }
    }

    public final String serverId;
    public final long validUntil;
    public final List<Entry> modules;

    private License(String serverId, long validUntil, List<Entry> modules) {
        this.serverId = serverId;
        this.validUntil = validUntil;
        // The list is wrapped read-only, so the public field cannot be used to add or remove
        // entries.
        this.modules = Collections.unmodifiableList(modules);
    }

    /**
     * Verifies the signature, server binding and envelope before the caller acts on its content.
     *
     * @return the license, or null when the document cannot be trusted
     */
    public static License verify(Map<String, Object> document, String publicKey, String serverId) {
        if (document == null || publicKey == null || publicKey.trim().isEmpty()) return null;
        Object payload = document.get("payload"), signature = document.get("signature");
        // Both parts must be JSON strings; a missing key or any other type rejects the document.
        if (!(payload instanceof String) || !(signature instanceof String)) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode((String) payload);
            // The signature is checked over the raw decoded bytes before they are parsed, so
            // content that fails the check is never interpreted.
            if (!LicenseCrypto.verify(publicKey, bytes, Base64.getDecoder().decode((String) signature))) return null;
            Map<String, Object> claims = Json.parseObject(new String(bytes, StandardCharsets.UTF_8));
            if (!String.valueOf(claims.get("server_id")).equals(serverId)
                    || !(claims.get("valid_until") instanceof Number)) return null;
            List<Entry> entries = new ArrayList<>();
            if (claims.get("modules") instanceof List) for (Object item : (List<?>) claims.get("modules")) {
                // Items that are not objects are skipped instead of failing the whole license.
                if (!(item instanceof Map)) continue;
                Map<?, ?> module = (Map<?, ?>) item;
                String id = String.valueOf(module.get("id")), version = String.valueOf(module.get("version")),
                        sha = String.valueOf(module.get("sha256"));
                if (id.matches("[a-z0-9-]{1,48}") && version.matches("[A-Za-z0-9.+-]{1,32}")
                        && sha.matches("[0-9a-f]{64}")) entries.add(new Entry(id, version, sha));
            }
            return new License(serverId, ((Number) claims.get("valid_until")).longValue(), entries);
        } catch (RuntimeException ex) {
            // Malformed Base64 and other runtime failures end here, so callers see either a
            // license or null.
            return null;
        }
    }

    /**
     * The expiry is exclusive: with validUntil 1000, now 999 is valid and now 1000 is not.
     */
    public boolean isValid(long now) { return now < validUntil; }
}
