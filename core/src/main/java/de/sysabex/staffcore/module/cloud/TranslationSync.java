/*
 * Downloads panel-edited translations and writes them as language files beside the bundled ones.
 * catalogHash fingerprints the bundled texts for the heartbeat. onHeartbeat compares the offered
 * version with the stored state, fetches and writes the files, deletes those no longer listed,
 * saves the new state and reloads the message service; clear undoes all of it. Both are
 * synchronized, so writes and deletions never interleave. The state is read lazily from disk once
 * and then kept in memory.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.i18n.MessageService;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.util.Json;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replicates the translations kept in the web panel.
 *
 * <p>The heartbeat carries {@code lang_catalog_hash} (SHA-256 of the bundled catalogue) and gets
 * {@code translations: {version}} back. When that version differs from the stored one, a signed
 * POST {@code translations} {@code {version}} returns
 * {@code {version, translations: {<module>: {<locale>: {<key>: text or list}}}}}; each entry is
 * written as {@code lang/_cloud/<module>/<locale>.yml}. The state file
 * {@code {version, files: ["<module>/<locale>.yml", ...]}} records what was written.
 */
final class TranslationSync {

    private final ModuleContext context;
    private final CloudConnection connection;
    private final Path stateFile;
    /** Loaded from the state file on first use. */
    private volatile Map<String, Object> state;

    TranslationSync(final ModuleContext context, final CloudConnection connection, final Path stateFile) {
        this.context = context;
        this.connection = connection;
        this.stateFile = stateFile;
    }

    Object catalogHash() {
        final byte[] catalog = Json.write(service().bundledCatalog()).getBytes(StandardCharsets.UTF_8);
        try {
            // BigInteger with signum 1 reads the digest as unsigned, and %064x restores leading
            // zeros, so the result is always 64 hex characters.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(catalog)));
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    synchronized void onHeartbeat(final Object translations) throws IOException {
        // A heartbeat without a version changes nothing.
        if (!(translations instanceof Map<?, ?>) || ((Map<?, ?>) translations).get("version") == null) {
            return;
        }
        final String version = String.valueOf(((Map<?, ?>) translations).get("version"));
        // Both sides compare as strings; with no stored version the stored side reads "null", so a
        // fresh install fetches.
        if (version.equals(String.valueOf(state().get("version")))) {
            return;
        }
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("version", version);
        final AgentClient.Response response = connection.postSigned("translations", body);
        // The connection sees the response before the status check, so even an error answer
        // reaches it.
        connection.handleResponse(response);
        if (!response.ok()) {
            throw new IOException("translations: HTTP " + response.status);
        }
        final List<String> modules = service().modules();
        final List<String> files = new ArrayList<>();
        final Object all = response.body.get("translations");
        if (all instanceof Map<?, ?>) {
            for (final Map.Entry<?, ?> module : ((Map<?, ?>) all).entrySet()) {
                // Only modules this server has, and plain locale names, become file paths.
                if (!modules.contains(String.valueOf(module.getKey())) || !(module.getValue() instanceof Map<?, ?>)) {
                    continue;
                }
                for (final Map.Entry<?, ?> locale : ((Map<?, ?>) module.getValue()).entrySet()) {
                    // Accepts locale names like "en", "de_DE" or "pt-BR"; a key such as "../x"
                    // fails, so no path leaves the module folder.
                    if (!String.valueOf(locale.getKey()).matches("[A-Za-z]{2,3}([_-][A-Za-z0-9]{2,8})?")
                            || !(locale.getValue() instanceof Map<?, ?>)) {
                        continue;
                    }
                    final String file = module.getKey() + "/" + locale.getKey() + ".yml";
                    final Map<String, Object> values = new LinkedHashMap<>();
                    ((Map<?, ?>) locale.getValue()).forEach((key, value) -> values.put(String.valueOf(key), value));
                    MessageService.writeLanguageFile(service().cloudDirectory().resolve(file), values);
                    files.add(file);
                }
            }
        }
        // Files of the previous version that the new one no longer has.
        for (final String old : files(state())) {
            if (!files.contains(old)) {
                Files.deleteIfExists(service().cloudDirectory().resolve(old));
            }
        }
        final Map<String, Object> updated = new LinkedHashMap<>();
        // Prefers the version the service reports back, else the one requested.
        updated.put("version", response.body.get("version") == null ? version : String.valueOf(response.body.get("version")));
        updated.put("files", files);
        Files.createDirectories(stateFile.getParent());
        // Written after the language files. If writing a file fails, the exception leaves the old
        // state in place and the next heartbeat fetches again.
        Files.write(stateFile, Json.write(updated).getBytes(StandardCharsets.UTF_8));
        state = updated;
        // Reload comes last, so the service picks up the complete new set of files.
        service().reload();
        context.logger().info("Cloud translations " + updated.get("version") + ": " + files.size() + " file(s)");
    }

    /** Removes every replicated file and the state, back to the bundled texts. */
    synchronized void clear() throws IOException {
        final List<String> files = files(state());
        for (final String file : files) {
            Files.deleteIfExists(service().cloudDirectory().resolve(file));
        }
        Files.deleteIfExists(stateFile);
        state = new LinkedHashMap<>();
        // Reloads only when there was something to remove.
        if (!files.isEmpty()) {
            service().reload();
        }
    }

    /**
     * Count of the files listed in the state.
     */
    Object storedFiles() {
        return files(state()).size();
    }

    private Map<String, Object> state() {
        Map<String, Object> current = state;
        if (current == null) {
            current = new LinkedHashMap<>();
            try {
                if (Files.isRegularFile(stateFile)) {
                    // If the file is missing, the state stays empty and the next heartbeat that
                    // carries a version fetches.
                    current = Json.parseObject(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8));
                }
            } catch (final IOException | IllegalArgumentException ex) {
                context.logger().warn("Could not read " + stateFile.getFileName() + ", fetching translations again: "
                        + ex.getMessage());
            }
            // Cached even when empty or unreadable, so the file is read at most once; after that,
            // clear or a new version replaces the state.
            state = current;
        }
        return current;
    }

    private static List<String> files(final Map<String, Object> state) {
        final List<String> files = new ArrayList<>();
        // A missing or non-list entry gives an empty list; entries become strings.
        if (state.get("files") instanceof List<?>) {
            for (final Object file : (List<?>) state.get("files")) {
                files.add(String.valueOf(file));
            }
        }
        return files;
    }

    private MessageService service() {
        return context.messages().service();
    }
}
