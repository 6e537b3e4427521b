/*
 * Polls a release endpoint on a repeating background schedule and remembers the newest release
 * above the installed version, so operators can be told about it. start schedules checkSafely,
 * which wraps check. check builds the request URL from the configured base and the distribution,
 * makes one GET request, reads a size-capped body and passes the parsed JSON to accept. accept
 * compares versions, stores the result in found and uses announced to log and notify once per
 * version; onJoin reads found later for operators who join. Each run clears found and stops early
 * when the feature is off, there is no distribution, or the cloud connection holds credentials.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.BuildInfo;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Periodic release check against a public endpoint.
 *
 * It only reads version metadata and download links; it never installs anything.
 * Off by default (update-check.enabled), skipped when this is not a platform jar
 * and while the server is linked to the cloud.
 */
final class UpdateCheck {

    static final String DEFAULT_URL = "https://app.updates.example/api/releases/v1";

    private static final long FIRST_CHECK_SECONDS = 30;
    /**
     * TimeUnit.HOURS.toSeconds(12) gives 43200, the repeat period passed to runAsyncRepeating
     * after the 30-second first delay.
     */
    private static final long INTERVAL_SECONDS = TimeUnit.HOURS.toSeconds(12);
    /**
     * Applies separately to connecting and to reading, so one round trip can block for about 20
     * seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * 16384 bytes; read aborts once the buffered body grows past this.
     */
    private static final int MAX_BODY = 16 * 1024;

    /** A release newer than the installed version. */
    static final class Found {
        final String version;
        final String downloadUrl;
        final String changelogUrl;

        Found(String version, String downloadUrl, String changelogUrl) {
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.changelogUrl = changelogUrl;
        }
    }

    private final ModuleContext context;
    private final CloudConnection connection;
    // Null when this is not a platform jar, which disables the check outright.
    String distribution = BuildInfo.distribution();
    /**
     * Compared against the endpoint's version in accept, and sent in the User-Agent header.
     */
    String currentVersion = BuildInfo.version();

    /**
     * Written by the scheduled check thread and read by onJoin and found() on other threads, hence
     * volatile.
     */
    private volatile Found found;
    /**
     * Last version that was logged and notified, so a repeat run that finds the same release stays
     * quiet.
     */
    private volatile String announced;
    private volatile ScheduledTask task;

    UpdateCheck(ModuleContext context, CloudConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    boolean enabled() {
        return context.config().node("update-check", "enabled").getBoolean(false);
    }

    void start() {
        if (!enabled()) {
            return;
        }
        if (distribution == null) {
            context.logger().debug("Update check: not a platform jar, skipped");
            return;
        }
        // start schedules only when both guards pass. check repeats those guards on every run, so
        // turning the config off later makes later runs clear found without cancelling the task.
        task = context.scheduler().runAsyncRepeating(this::checkSafely,
                FIRST_CHECK_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    void stop() {
        // Reads the volatile field once, so the null check and cancel act on the same task.
        final ScheduledTask current = task;
        if (current != null) {
            current.cancel();
            task = null;
        }
    }

    /**
     * Exceptions from check never reach the scheduler; they are only logged at debug level.
     */
    private void checkSafely() {
        try {
            check();
        } catch (Exception e) {
            // A dead endpoint or a bad answer is routine, not an incident.
            context.logger().debug("Update check failed: " + e);
        }
    }

    /**
     * One blocking round trip to the release endpoint; call off the main thread.
     */
    Found check() throws IOException {
        // Non-null credentials mean the server is linked to the cloud, which the updater commands
        // in this package require.
        if (!enabled() || distribution == null || connection.credentials() != null) {
            // A linked server gets its updates through the updater instead.
            found = null;
            return null;
        }
        final String base = context.config().node("update-check", "url")
                .getString(DEFAULT_URL);
        // Only http(s) endpoints are accepted.
        if (base == null || !(base.startsWith("https://") || base.startsWith("http://"))) {
            throw new IOException("update-check.url must start with https://");
        }
        // stripSlash avoids a doubled separator: a base ending in "/v1/" with distribution "d"
        // becomes ".../v1/d/latest", not ".../v1//d/latest".
        URL url = new URL(stripSlash(base) + "/" + distribution + "/latest");
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx answer takes the non-200 branch below and throws.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(TIMEOUT_MILLIS);
        http.setReadTimeout(TIMEOUT_MILLIS);
        http.setRequestProperty("Accept", "application/json");
        http.setRequestProperty("User-Agent", "StaffCore/" + currentVersion);
        try {
            // Connection failures surface here as an IOException, which propagates up to
            // checkSafely.
            int status = http.getResponseCode();
            if (status == 404) {
                // No release published for this platform.
                found = null;
                return null;
            }
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            Map<String, Object> body;
            try (InputStream in = http.getInputStream()) {
                body = Json.parseObject(read(in));
            }
            return accept(body);
        } finally {
            // Runs on every path, including the 404 return and any thrown exception.
            http.disconnect();
        }
    }

    Found accept(Map<String, Object> body) {
        final String version = string(body.get("version"));
        // Only a well-formed version newer than the installed one counts.
        if (!PluginUpdater.Versions.valid(version)
                || PluginUpdater.Versions.compare(version, currentVersion) <= 0) {
            // An equal, older or malformed version clears found, so onJoin stops reporting a
            // release that is no longer newer; for example, installed 2.1.0 against endpoint 2.1.0
            // compares to 0 and lands here.
            found = null;
            return null;
        }
        // webUrl turns rejected links into null, and placeholders replaces a null link with a
        // fallback page.
        final Found current = new Found(version,
                webUrl(body.get("download_url")),
                webUrl(body.get("changelog_url")));
        found = current;

        // Announce a given version once.
        if (!version.equals(announced)) {
            // A different newer version announces again; the same version on a later 12-hour run
            // skips the log line and the notification.
            announced = version;
            context.logger().info("StaffCore " + version + " is available (installed: "
                    + currentVersion + "): "
                    + (current.downloadUrl == null ? "see the download page" : current.downloadUrl));
            context.notify("staffcore.command.update", "update.available-public", placeholders(current));
        }
        return current;
    }

    /** Tell an operator joining later too -- they never saw the startup notice. */
    void onJoin(PlatformPlayer player) {
        final Found current = found;
        // Linked servers are skipped here too, matching the credentials guard in check.
        if (current != null && connection.credentials() == null
                && player.hasPermission("staffcore.command.update")) {
            context.messages().send(player, "update.available-public", placeholders(current));
        }
    }

    Found found() {
        return found;
    }

    /**
     * unparsed inserts each value as literal text, so tags inside a version or link are not
     * interpreted as MiniMessage.
     */
    private TagResolver[] placeholders(Found current) {
        return new TagResolver[]{
                Placeholder.unparsed("version", current.version),
                Placeholder.unparsed("current", currentVersion),
                Placeholder.unparsed("download", current.downloadUrl == null
                        ? "https://updates.example/downloads" : current.downloadUrl),
                Placeholder.unparsed("url", current.changelogUrl == null
                        ? "https://updates.example/changelog" : current.changelogUrl),
        };
    }

    /** A web link the endpoint handed back: plain http(s), short, nothing else. */
    private static String webUrl(Object value) {
        final String url = string(value);
        if (url == null || url.length() > 512
                || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return null;
        }
        return url;
    }

    private static String string(Object value) {
        // Non-strings and empty strings both become null, so callers handle a single "absent"
        // case.
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    private static String stripSlash(String url) {
        // Removes only one trailing slash, so "a//" becomes "a/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // Checked after each write, so a body of exactly 16384 bytes passes, while anything
            // past it fails after at most one extra 4096-byte chunk has been buffered.
            if (out.size() > MAX_BODY) {
                throw new IOException("response too large");
            }
        }
        // Decoded as UTF-8 whatever charset the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
