package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pairing credentials a server holds for StaffCore Cloud, stored in {@code credentials.json}.
 */
final class CloudCredentials {

    final String apiUrl;
    final String serverId;
    /** The secret used to sign requests to the Cloud. */
    final String secret;
    /** The key used for hashing IP addresses. */
    final String ipHashKey;
    final String serverName;
    final String team;

    CloudCredentials(String apiUrl, String serverId, String secret, String ipHashKey, String serverName, String team) {
        this.apiUrl = apiUrl;
        this.serverId = serverId;
        this.secret = secret;
        this.ipHashKey = ipHashKey;
        this.serverName = serverName;
        this.team = team;
    }

    /**
     * Reads {@code credentials.json}; {@code null} when the file does not exist. Missing keys are
     * read as {@code null}.
     */
    static CloudCredentials load(Path file) throws IOException {
        // A missing file, or a directory at this path, reads as "not paired" (null) rather than an
        // error.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Map<String, Object> json = Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        return new CloudCredentials(
                str(json, "api_url"),
                str(json, "server_id"),
                str(json, "secret"),
                str(json, "ip_hash_key"),
                str(json, "server_name"),
                str(json, "team"));
    }

    /** Writes the credentials atomically (a {@code .tmp} sibling file + atomic replace). */
    void save(Path file) throws IOException {
        // Created first so the temp file can be written on first pairing.
        Files.createDirectories(file.getParent());
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("api_url", apiUrl);
        json.put("server_id", serverId);
        json.put("secret", secret);
        json.put("ip_hash_key", ipHashKey);
        json.put("server_name", serverName);
        json.put("team", team);

        // The temp file sits next to the target so the move stays on one filesystem, which
        // ATOMIC_MOVE needs.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, Json.write(json).getBytes(StandardCharsets.UTF_8));
        try {
            // Permissions are narrowed before the move, so on POSIX systems credentials.json
            // appears already owner-only.
            Files.setPosixFilePermissions(temp,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
            // non-POSIX filesystem
        }
        // Readers see either the old or the complete new file, never a partial write. Without
        // atomic move support this throws rather than copying, and the .tmp file remains.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String str(Map<String, Object> json, String key) {
        Object value = json.get(key);
        // An absent key and an explicit JSON null both give null; a number or boolean comes back
        // as its toString form instead of being rejected.
        return value == null ? null : value.toString();
    }
}
