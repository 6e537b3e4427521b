/*
 * On each heartbeat it stores the signed license and downloads every licensed module the store
 * lacks. Each id-version pair keeps its own retry delay in DownloadBackoff. It does nothing on a
 * proxy, when the store is unavailable, or without credentials or a map envelope.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.premium.License;
import de.sysabex.staffcore.core.premium.LicensedModules;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Syncs the premium modules of the connected Cloud subscription onto the server: stores the
 *  license sent with the heartbeat and downloads licensed modules that are missing. A loaded
 *  plugin is never replaced; a restart activates new modules. */
final class LicenseSync {

    private final ModuleContext context;
    private final CloudConnection connection;
    private final DownloadBackoff backoff = new DownloadBackoff();

    LicenseSync(final ModuleContext context, final CloudConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    void sync(final Object envelope, final CloudCredentials credentials) {
        final LicensedModules store = context.licensedModules();
        if (store == null || !store.available()) return;
        if (!(envelope instanceof Map) || credentials == null) return;
        if (context.platform().type().isProxy()) return; // no modules on a proxy

        final License license;
        try {
            // An IOException while storing is logged and ends the run; a null license likewise
            // ends it before any download.
            license = store.storeLicense((Map) envelope, credentials.serverId);
        } catch (final IOException ex) {
            context.logger().warn("Could not store the license: " + ex.getMessage());
            return;
        }
        if (license == null) {
            context.logger().warn("StaffCore Cloud sent a license with an invalid signature; ignored");
            return;
        }

        final long now = System.currentTimeMillis();
        // Forget the backoff state of entries that are no longer in the license.
        final Set<String> licensed = new HashSet<>();
        // The key joins id and version, so a new version of a module is downloaded under a fresh
        // key with no inherited delay.
        for (final License.Entry entry : license.modules) licensed.add(entry.id + "-" + entry.version);
        backoff.retain(licensed);
        for (final License.Entry entry : license.modules) {
            final String key = entry.id + "-" + entry.version;
            // Skips modules the store already has, and those still waiting out a delay from an
            // earlier failure.
            if (store.has(entry) || !backoff.due(key, now)) continue;
            try {
                final Map<String, Object> body = new LinkedHashMap<>();
                body.put("module", entry.id);
                body.put("version", entry.version);
                final AgentClient.Response response = connection.postSigned("modules/download", body);
                // A failed status goes to the same catch as an I/O error, so it also delays that
                // module.
                if (!response.ok()) throw new IOException("HTTP " + response.status);
                store.store(entry, String.valueOf(response.body.get("nonce")),
                        String.valueOf(response.body.get("data")), credentials.secret);
                // A success clears that key's backoff state.
                backoff.succeeded(key);
                context.logger().info("Downloaded module " + entry.id + " " + entry.version
                        + " – restart the server to activate it");
            } catch (final IOException | RuntimeException ex) {
                // The delay returned for this key is shown in seconds in the log line.
                final long delay = backoff.failed(key, now);
                // One line per module and attempt
                context.logger().warn("Could not download module " + entry.id + ": " + ex.getMessage()
                        + " (next attempt in " + TimeUnit.MILLISECONDS.toSeconds(delay) + " s)");
            }
        }
    }
}
