package de.sysabex.staffcore.core.premium;

import de.sysabex.staffcore.core.module.ModuleManager;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Installs licensed modules from a signed license into the local store and loads them from memory.
 * <p>
 * Downloaded artifacts are encrypted with a key derived from the server secret. Only modules listed
 * in a still-valid signed license are considered, so an expired license disables modules that were
 * already downloaded.
 */
public final class LicensedModules {
    /** Bundled public verification key; without it no licensed module is ever loaded. */
    public static final String PUBLIC_KEY_RESOURCE = "staffcore-license.pub";
    /**
     * Standard ServiceLoader location listing StaffModule implementations inside a module jar.
     */
    private static final String SERVICE_FILE =
            "META-INF/services/" + StaffModule.class.getName();

    private final Path directory;
    private final Path credentials;
    private final String publicKey;

    public LicensedModules(Path dataFolder, String publicKey) {
        this.directory = dataFolder.resolve("data").resolve("licensed");
        this.credentials = dataFolder.resolve("data").resolve("cloud").resolve("credentials.json");
        this.publicKey = publicKey;
    }

    /** Reads the bundled public key, trimmed and stripped of comment lines. */
    public static String bundledPublicKey(ClassLoader classLoader) {
        try (InputStream in = classLoader.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            // Lines starting with # are removed before trimming, so a file of only comments gives
            // null, the same as a missing resource.
            String key = new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("(?m)^#.*$", "").trim();
            return key.isEmpty() ? null : key;
        } catch (IOException ex) {
            return null;
        }
    }

    public boolean available() { return publicKey != null; }

    /**
     * Loads every module of the current license. Expired licenses produce a warning and modules that
     * fail to load are logged, so a module can never take the plugin down.
     *
     * @return the ids of the modules that were mounted
     */
    public List<String> load(ModuleManager manager, ClassLoader parent, PluginLogger log) {
        List<String> loaded = new ArrayList<String>();
        // pair[0] is the server id the license must be bound to; pair[1] is the secret the
        // artifact keys are derived from.
        String[] pair = credentials();
        if (!available() || pair == null) return loaded;
        License license = current(pair[0]);
        if (license == null) return loaded;
        // Checked on every load, so artifacts already on disk stay unused once the license
        // expires.
        if (!license.isValid(System.currentTimeMillis())) {
            log.warn("The license of StaffCore Cloud has expired (server offline for more than 7 days?); "
                    + "licensed modules stay off until it is renewed");
            return loaded;
        }
        // Only entries of the current license are looked up; other ids or versions left in the
        // directory are ignored.
        for (License.Entry entry : license.modules) {
            Path artifact = file(entry);
            if (!Files.isRegularFile(artifact)) continue; // not downloaded yet
            try {
                Map<String, Object> envelope = Json.parseObject(
                        new String(Files.readAllBytes(artifact), StandardCharsets.UTF_8));
                // The signed checksum is checked again on every load, not only when storing.
                byte[] bytes = decrypt(envelope, entry, pair[1]);
                MemoryJarClassLoader classLoader = new MemoryJarClassLoader(entry.id, bytes, parent);
                // own sees only this jar's entries, so a service file from the parent loader is
                // never taken for the module's.
                byte[] declared = classLoader.own(SERVICE_FILE);
                if (declared == null) {
                    log.warn("Licensed module " + entry.id + " contains no StaffCore module");
                    continue;
                }
                for (String line : new String(declared, StandardCharsets.UTF_8).split("\\R")) {
                    // Trailing # comments and blank lines are dropped, as in the service file
                    // format.
                    String name = line.replaceAll("#.*$", "").trim();
                    if (name.isEmpty()) continue;
                    Class<?> type = Class.forName(name, true, classLoader);
                    // Listed classes that are not StaffModule are still loaded and initialized,
                    // then ignored.
                    if (StaffModule.class.isAssignableFrom(type)) {
                        manager.add((StaffModule) type.getDeclaredConstructor().newInstance(),
                                classLoader, "licensed " + entry.id + " " + entry.version);
                        // Added once per mounted class, so a jar declaring several modules puts
                        // its id here several times.
                        loaded.add(entry.id);
                    }
                }
            } catch (Exception | LinkageError ex) {
                log.error("Could not load licensed module " + entry.id + " " + entry.version, ex);
            }
        }
        return loaded;
    }

    /** The currently stored, verified license, or null when there is none or it cannot be trusted. */
    public License current(String serverId) {
        Path file = directory.resolve("license.json");
        if (!available() || !Files.isRegularFile(file)) return null;
        try {
            return License.verify(Json.parseObject(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), publicKey, serverId);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** Verifies a freshly downloaded license document and stores it for the next start. */
    public License storeLicense(Map<String, Object> envelope, String serverId) throws IOException {
        License license = License.verify(envelope, publicKey, serverId);
        // Only a verified document is written. The whole envelope is kept so it is verified again
        // on the next start.
        if (license != null) write(directory.resolve("license.json"), Json.write(envelope));
        return license;
    }

    /** Whether the artifact of an entry is already present locally. */
    public boolean has(License.Entry entry) { return Files.isRegularFile(file(entry)); }

    /**
     * Stores a downloaded artifact after proving that it decrypts to bytes matching its signed
     * checksum, so nothing that cannot be loaded ever lands in the store.
     */
    public void store(License.Entry entry, String nonce, String data, String serverSecret)
            throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<String, Object>();
        envelope.put("nonce", nonce);
        envelope.put("data", data);
        try {
            // This decryption is only a check; the plain bytes are discarded and the encrypted
            // envelope is written.
            decrypt(envelope, entry, serverSecret);
        } catch (Exception ex) {
            throw new IOException("Downloaded module " + entry.id + " is invalid: " + ex.getMessage(), ex);
        }
        write(file(entry), Json.write(envelope));
    }

    private byte[] decrypt(Map<String, Object> envelope, License.Entry entry, String serverSecret)
            throws Exception {
        byte[] nonce = Base64.getDecoder().decode(String.valueOf(envelope.get("nonce")));
        byte[] payload = Base64.getDecoder().decode(String.valueOf(envelope.get("data")));
        // The key also depends on id and version, so an artifact decrypts only under the entry it
        // was stored for.
        byte[] bytes = LicenseCrypto.decrypt(LicenseCrypto.moduleKey(serverSecret, entry.id, entry.version),
                nonce, payload);
        // Plain string comparison; License accepts only lowercase hex, so the digest must match
        // that format.
        if (!LicenseCrypto.sha256(bytes).equals(entry.sha256)) {
            throw new IOException("checksum mismatch");
        }
        return bytes;
    }

    private Path file(License.Entry entry) {
        // License limits id and version to letters, digits, '.', '+' and '-', so the name holds no
        // path separator.
        return directory.resolve(entry.id + "-" + entry.version + ".bin");
    }

    private void write(Path target, String content) throws IOException {
        Files.createDirectories(target.getParent());
        // Write to a sibling temp file, then move it in one step, so readers never see a
        // half-written file. ATOMIC_MOVE throws where the file system cannot do this.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private String[] credentials() {
        if (!Files.isRegularFile(credentials)) return null;
        try {
            Map<String, Object> json = Json.parseObject(
                    new String(Files.readAllBytes(credentials), StandardCharsets.UTF_8));
            Object id = json.get("server_id"), secret = json.get("secret");
            // Both values must be strings; anything else is treated like missing credentials.
            return (id instanceof String && secret instanceof String)
                    ? new String[]{(String) id, (String) secret} : null;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
