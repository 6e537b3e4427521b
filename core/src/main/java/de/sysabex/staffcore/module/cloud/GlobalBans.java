/*
 * Keeps a versioned list of banned UUIDs with a mode per category, synced from a remote service
 * and mirrored to a local JSON file, and consults it when players log in. load() fills the
 * volatile snapshot from the file at start. onHeartbeat() compares the announced version and calls
 * sync(), which posts the stored version, merges the reply through the pure apply() and writes the
 * file before publishing the new snapshot. onLogin() reads the snapshot to allow or deny a login,
 * or to queue a notice in pendingNotices; onJoin() broadcasts that notice and onQuit() drops it. A
 * failed sync sets a growing backoff that onHeartbeat() waits out.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.util.Json;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** The globally synced ban list from StaffCore Cloud: category modes, enforced at the login
 *  gate. Without a connection the locally stored list is enforced. */
final class GlobalBans {

    enum Mode {
        OFF, NOTIFY, ENFORCE;

        /**
         * Matches case-insensitively against the constant names, and null or any unknown value
         * falls back to NOTIFY: "enforce" gives ENFORCE, "block" gives NOTIFY.
         */
        static Mode parse(final Object value) {
            if (value != null) {
                for (final Mode mode : values()) {
                    if (mode.name().equalsIgnoreCase(value.toString())) return mode;
                }
            }
            return NOTIFY;
        }
    }

    /**
     * One listed player, immutable after construction; expiresAt is epoch milliseconds, or null
     * for a permanent entry.
     */
    static final class Entry {
        final UUID uuid;
        final String name;
        final String category;
        final String caseId;
        final Long expiresAt;

        Entry(final UUID uuid, final String name, final String category,
              final String caseId, final Long expiresAt) {
            this.uuid = uuid;
            this.name = name;
            this.category = category;
            this.caseId = caseId;
            this.expiresAt = expiresAt;
        }

        /**
         * An entry expiring exactly at now already counts as inactive: with expiresAt 1000 and now
         * 1000 this returns false.
         */
        boolean active(final long now) {
            return expiresAt == null || expiresAt > now;
        }

        /**
         * Writes the same keys fromJson reads, so a saved file reads back the same; a permanent
         * entry is written with a null expires_at.
         */
        Map<String, Object> toJson() {
            final Map<String, Object> json = new LinkedHashMap<>();
            json.put("uuid", uuid.toString());
            json.put("name", name);
            json.put("category", category);
            json.put("case_id", caseId);
            json.put("expires_at", expiresAt);
            return json;
        }

        /**
         * Items that are not maps give null. A missing name or case id becomes "?" and a missing
         * category "unknown". A missing uuid turns into the text "null", which UUID.fromString
         * rejects with IllegalArgumentException. A non-numeric expires_at makes the entry
         * permanent.
         */
        static Entry fromJson(final Object value) {
            if (!(value instanceof Map)) return null;
            final Map<?, ?> json = (Map<?, ?>) value;
            try {
                final Object expires = json.get("expires_at");
                return new Entry(UUID.fromString(String.valueOf(json.get("uuid"))),
                        json.get("name") == null ? "?" : json.get("name").toString(),
                        json.get("category") == null ? "unknown" : json.get("category").toString(),
                        json.get("case_id") == null ? "?" : json.get("case_id").toString(),
                        expires instanceof Number ? ((Number) expires).longValue() : null);
            } catch (final IllegalArgumentException ex) {
                return null; // a broken entry is skipped instead of dropping the whole list
            }
        }
    }

    /**
     * One synced state; the maps are wrapped in unmodifiable views, so callers must not keep
     * changing the maps they pass in.
     */
    static final class Snapshot {
        final long version;
        final Map<String, Mode> settings;
        final Map<UUID, Entry> entries;
        final long syncedAt;

        Snapshot(final long version, final Map<String, Mode> settings,
                 final Map<UUID, Entry> entries, final long syncedAt) {
            this.version = version;
            this.settings = Collections.unmodifiableMap(settings);
            this.entries = Collections.unmodifiableMap(entries);
            this.syncedAt = syncedAt;
        }

        /**
         * Categories missing from settings default to NOTIFY, the same fallback Mode.parse uses.
         */
        Mode mode(final String category) {
            final Mode mode = settings.get(category);
            return mode == null ? Mode.NOTIFY : mode;
        }
    }

    /** Categories with a translated name. */
    static final List<String> CATEGORIES = Arrays.asList(
            "cheating", "scam", "doxxing_threats", "hate_speech", "bot_account");

    /**
     * Staff with this permission receive the join notice sent by onJoin.
     */
    static final String NOTIFY_PERMISSION = "staffcore.globalbans.notify";
    /**
     * Checked offline at login; under ENFORCE it lets the player in, but the player is still
     * announced as under NOTIFY.
     */
    static final String BYPASS_PERMISSION = "staffcore.globalbans.bypass";

    /**
     * Backoff runs from 30 s after the first failed sync, doubling up to the 10 min cap (see
     * sync).
     */
    private static final long MIN_BACKOFF_MILLIS = TimeUnit.SECONDS.toMillis(30);
    private static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final ModuleContext context;
    private final CloudConnection connection;
    private final Path file;
    /**
     * Lets only one sync run at a time; a call made while another is running returns false at
     * once.
     */
    private final AtomicBoolean syncing = new AtomicBoolean();
    // Set when the proxy already checks logins; the local login check is then skipped.
    private volatile boolean proxyHandlesLogins;

    /**
     * Logs only when the value changes, so repeating the same value stays quiet.
     */
    void proxyHandlesLogins(final boolean proxyHandlesLogins) {
        if (this.proxyHandlesLogins != proxyHandlesLogins) {
            context.logger().debug("Global bans: "
                    + (proxyHandlesLogins ? "checked by the proxy" : "checked on this server"));
        }
        this.proxyHandlesLogins = proxyHandlesLogins;
    }

    boolean proxyHandlesLogins() {
        return proxyHandlesLogins;
    }
    // Listed players let in at login, announced to staff when they join.
    private final Map<UUID, Entry> pendingNotices = new ConcurrentHashMap<>();

    /**
     * null means no list is loaded, and lookups then find nothing. Readers copy it to a local
     * once, so a concurrent sync cannot swap it halfway through a method.
     */
    private volatile Snapshot snapshot;
    /**
     * Count of consecutive failed syncs; it sets the backoff length and goes back to 0 on success.
     */
    private volatile int failures;
    /**
     * Earliest time in epoch milliseconds at which a heartbeat may start a sync; 0 means no wait.
     */
    private volatile long nextAttempt;
    /**
     * Message of the last failed sync, shown by the status command; null after a success.
     */
    private volatile String lastError;

    GlobalBans(final ModuleContext context, final CloudConnection connection, final Path file) {
        this.context = context;
        this.connection = connection;
        this.file = file;
    }

    /** Reads the locally stored list. A broken file counts as empty and will be fetched again. */
    void load() {
        // With no file nothing is loaded, so the next heartbeat syncs whatever version it
        // announces.
        if (!Files.isRegularFile(file)) {
            snapshot = null;
            return;
        }
        try {
            final Map<String, Object> json = Json.parseObject(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            final Map<String, Mode> settings = new LinkedHashMap<>();
            // A missing or wrongly typed section gives empty settings or entries rather than an
            // error.
            if (json.get("settings") instanceof Map) {
                for (final Map.Entry<?, ?> setting : ((Map<?, ?>) json.get("settings")).entrySet()) {
                    settings.put(String.valueOf(setting.getKey()), Mode.parse(setting.getValue()));
                }
            }
            final Map<UUID, Entry> entries = new LinkedHashMap<>();
            if (json.get("bans") instanceof List) {
                for (final Object item : (List<?>) json.get("bans")) {
                    final Entry entry = Entry.fromJson(item);
                    // A UUID listed twice keeps the later entry.
                    if (entry != null) entries.put(entry.uuid, entry);
                }
            }
            // A missing version reads as 0, the same value request() sends when nothing is loaded.
            snapshot = new Snapshot(number(json.get("version"), 0), settings, entries,
                    number(json.get("synced_at"), 0));
        } catch (final IOException | RuntimeException ex) {
            // Any parse failure discards the list, so every login is let through until a sync
            // succeeds.
            snapshot = null;
            context.logger().warn("Could not read the global ban list, fetching it again: " + ex.getMessage());
        }
    }

    /**
     * Writes to a sibling ".tmp" file and moves it atomically over the target, so an interrupted
     * write leaves the previous file intact. Modes are stored in lower case, which Mode.parse
     * reads back case-insensitively.
     */
    private void save(final Snapshot state) throws IOException {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", state.version);
        json.put("synced_at", state.syncedAt);
        final Map<String, Object> settings = new LinkedHashMap<>();
        for (final Map.Entry<String, Mode> setting : state.settings.entrySet()) {
            settings.put(setting.getKey(), setting.getValue().name().toLowerCase(Locale.ROOT));
        }
        json.put("settings", settings);
        final List<Object> bans = new ArrayList<>();
        for (final Entry entry : state.entries.values()) bans.add(entry.toJson());
        json.put("bans", bans);
        Files.createDirectories(file.getParent());
        final Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, Json.write(json).getBytes(StandardCharsets.UTF_8));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Drops the list, the pending notices, the sync state and the stored file. */
    void clear() throws IOException {
        // Resetting failures and nextAttempt lets the next heartbeat sync at once instead of
        // waiting out an old backoff.
        snapshot = null;
        pendingNotices.clear();
        failures = 0;
        nextAttempt = 0;
        lastError = null;
        Files.deleteIfExists(file);
    }

    /** Called on every heartbeat with the version info: syncs only if the announced version
     *  differs from the stored one and no backoff is pending. */
    void onHeartbeat(final Object globalBans) {
        // A payload without a numeric version is ignored without logging.
        if (!(globalBans instanceof Map) || !(((Map<?, ?>) globalBans).get("version") instanceof Number)) {
            return;
        }
        final long remote = ((Number) ((Map<?, ?>) globalBans).get("version")).longValue();
        final Snapshot current = snapshot;
        // With nothing loaded, any announced version leads to a sync, unless a backoff is running.
        if (current != null && current.version == remote) return;
        if (System.currentTimeMillis() < nextAttempt) return;
        sync();
    }

    /** Fetches the delta or full list. Returns true on success. */
    boolean sync() {
        if (!syncing.compareAndSet(false, true)) return false;
        try {
            Snapshot current = snapshot;
            // Sends the stored version as "since", or 0 when nothing is loaded.
            AgentClient.Response response = request(current == null ? 0 : current.version);
            // Setting current to null makes apply() treat the retry as a full list even if the
            // reply lacks the full flag.
            if (response.status == 422 && current != null) {
                // The stored version is not accepted: take a full list and replace what is local.
                response = request(0);
                current = null;
            }
            // Every response reaches the connection, failed ones included, before the status is
            // checked.
            connection.handleResponse(response);
            if (!response.ok()) throw new IOException("HTTP " + response.status);
            // apply() throws IllegalArgumentException for a reply without a version, which counts
            // as a failed sync.
            final Snapshot updated = apply(current, response.body, System.currentTimeMillis());
            // The file is saved before the snapshot is published; if saving fails, the sync counts
            // as failed and memory keeps matching the file.
            save(updated);
            snapshot = updated;
            failures = 0;
            nextAttempt = 0;
            lastError = null;
            return true;
        } catch (final IOException | RuntimeException ex) {
            failures++;
            // The shift is capped so the long cannot overflow as failures grow: 1 failure gives 30
            // s, 2 give 60 s, 3 give 120 s, 4 give 240 s, 5 give 480 s, and 6 would give 960 s but
            // are capped to 600 s.
            final long delay = Math.min(MAX_BACKOFF_MILLIS, MIN_BACKOFF_MILLIS << Math.min(failures - 1, 10));
            nextAttempt = System.currentTimeMillis() + delay;
            // Only the first failure of a streak is logged; lastError still records every one.
            if (failures == 1) {
                context.logger().warn("Could not update the global ban list, keeping the stored one: " + ex.getMessage());
            }
            lastError = ex.getMessage();
            return false;
        } finally {
            syncing.set(false);
        }
    }

    private AgentClient.Response request(final long since) throws IOException {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("since", since);
        return connection.postSigned("global-bans", body);
    }

    /** Pure merge function: delta or full onto the current snapshot. Drops entries expired
     *  at {@code now}. */
    static Snapshot apply(final Snapshot current, final Map<String, Object> body, final long now) {
        if (!(body.get("version") instanceof Number)) throw new IllegalArgumentException("response without version");
        // The reply is handled as a full list when it says so, or when there is nothing to merge
        // it onto.
        final boolean full = Boolean.TRUE.equals(body.get("full")) || current == null;
        final Map<UUID, Entry> entries = new LinkedHashMap<>();
        // For a delta, revocations are removed before the new bans are added, so a UUID that is
        // both revoked and listed in the same reply stays listed.
        if (!full) {
            entries.putAll(current.entries);
            if (body.get("revoked") instanceof List) {
                for (final Object uuid : (List<?>) body.get("revoked")) {
                    try {
                        entries.remove(UUID.fromString(String.valueOf(uuid)));
                    } catch (final IllegalArgumentException ignored) {
                        // not a UUID; nothing to remove
                    }
                }
            }
        }
        if (body.get("bans") instanceof List) {
            for (final Object item : (List<?>) body.get("bans")) {
                final Entry entry = Entry.fromJson(item);
                if (entry != null) entries.put(entry.uuid, entry);
            }
        }
        // Expired entries are dropped at merge time, but find() checks again because entries also
        // expire between syncs.
        entries.values().removeIf(entry -> !entry.active(now));

        final Map<String, Mode> settings = new LinkedHashMap<>();
        // Settings in the reply replace all local ones. If the reply has none, the current ones
        // are kept, even on a full reply; with nothing loaded, every category then defaults to
        // NOTIFY.
        if (body.get("settings") instanceof Map) {
            for (final Map.Entry<?, ?> setting : ((Map<?, ?>) body.get("settings")).entrySet()) {
                settings.put(String.valueOf(setting.getKey()), Mode.parse(setting.getValue()));
            }
        } else if (current != null) {
            settings.putAll(current.settings); // delta without settings: keep the local ones
        }
        // syncedAt is the merge time passed in, not a time sent by the server.
        return new Snapshot(((Number) body.get("version")).longValue(), settings, entries, now);
    }

    // --- enforcement ------------------------------------------------------------

    /** Login gate: a direct map lookup. */
    LoginResult onLogin(final LoginAttempt attempt) {
        // The list is not checked here, so no notice is queued either.
        if (proxyHandlesLogins) return LoginResult.allow(); // the proxy checks logins
        final Entry entry = find(attempt.uniqueId());
        if (entry == null) return LoginResult.allow();
        // OFF lets the player in with no notice; a category without a setting counts as NOTIFY.
        final Mode mode = snapshot == null ? Mode.NOTIFY : snapshot.mode(entry.category);
        if (mode == Mode.OFF) return LoginResult.allow();
        // An event is queued and the login is denied, with a screen rendered with a null locale
        // rather than a player's.
        if (mode == Mode.ENFORCE && !bypass(attempt.uniqueId())) {
            // Only UUID and case id go to the outbox, not the category.
            final Map<String, Object> event = new LinkedHashMap<>();
            event.put("uuid", entry.uuid.toString());
            event.put("case_id", entry.caseId);
            context.outbox().enqueue("global_ban.blocked", event);
            context.logger().info("Denied login of " + attempt.name()
                    + " (global ban #" + entry.caseId + ", " + entry.category + ")");
            return LoginResult.deny(context.messages().render((Locale) null, "global-bans.screen", resolvers(entry, null)));
        }
        // NOTIFY -- and ENFORCE when bypassed
        pendingNotices.put(attempt.uniqueId(), entry);
        return LoginResult.allow();
    }

    void onJoin(final PlatformPlayer player) {
        // Removing the notice means each login announces at most once.
        final Entry entry = pendingNotices.remove(player.uniqueId());
        if (entry == null) return;
        // Staff broadcast without a per-receiver locale.
        context.notify(NOTIFY_PERMISSION, "global-bans.notify",
                Placeholder.unparsed("player", player.name()),
                Placeholder.component("category", category(entry.category, null)),
                Placeholder.unparsed("case_id", entry.caseId));
    }

    void onQuit(final PlatformPlayer player) {
        pendingNotices.remove(player.uniqueId());
    }

    /**
     * Only an explicit Boolean.TRUE counts; a missing service, or a null or false result, means no
     * bypass.
     */
    private boolean bypass(final UUID uuid) {
        final Optional<OfflinePermissions> offline = context.staffCore().service(OfflinePermissions.class);
        try {
            return offline.isPresent() && Boolean.TRUE.equals(offline.get().check(uuid, BYPASS_PERMISSION));
        } catch (final RuntimeException | LinkageError ex) {
            context.logger().warn("Could not check " + BYPASS_PERMISSION + ": " + ex.getMessage());
            return false; // fail safe: no bypass, enforce normally
        }
    }

    /**
     * Returns null for a null UUID, when nothing is loaded, or when the entry has expired since
     * the last merge.
     */
    Entry find(final UUID uuid) {
        final Snapshot current = snapshot;
        if (current == null || uuid == null) return null;
        final Entry entry = current.entries.get(uuid);
        return entry == null || !entry.active(System.currentTimeMillis()) ? null : entry;
    }

    /**
     * Scans all entries in insertion order and returns the first active one whose name matches,
     * ignoring case.
     */
    Entry findByName(final String name) {
        final Snapshot current = snapshot;
        if (current == null) return null;
        final long now = System.currentTimeMillis();
        for (final Entry entry : current.entries.values()) {
            if (entry.name.equalsIgnoreCase(name) && entry.active(now)) return entry;
        }
        return null;
    }

    // --- presentation -----------------------------------------------------------

    TagResolver[] resolvers(final Entry entry, final Locale locale) {
        // Five placeholders in a fixed order; GlobalBansCommand appends mode and uuid after them.
        // A permanent entry shows "-" as its expiry.
        return new TagResolver[] {
                Placeholder.component("category", category(entry.category, locale)),
                Placeholder.unparsed("case_id", entry.caseId),
                Placeholder.unparsed("player", entry.name),
                Placeholder.unparsed("expires", entry.expiresAt == null ? "-" : context.timeFormat().format(entry.expiresAt.longValue())),
                Placeholder.unparsed("appeal_url", appealUrl(entry.caseId))
        };
    }

    Component category(final String category, final Locale locale) {
        // Only the five listed categories get a translated message; any other is shown as its raw
        // text.
        return CATEGORIES.contains(category)
                ? context.messages().render(locale, "global-bans.category." + category)
                : Component.text(category);
    }

    /** Appeal link in the dashboard – same origin as the agent API. */
    String appealUrl(final String caseId) {
        // The API URL comes from the credentials if present, then from the config, then from the
        // built-in default.
        final CloudCredentials credentials = connection.credentials();
        final String api = credentials != null && credentials.apiUrl != null
                ? credentials.apiUrl
                : context.config().node("api-url").getString("https://app.agent-hub.example/api/agent/v1");
        String origin;
        try {
            final URL url = new URL(api);
            // Keeps only the protocol, host and port; getPort() is -1 when the URL names no port,
            // and then no ":port" is added.
            origin = url.getProtocol() + "://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort());
        } catch (final MalformedURLException ex) {
            origin = "https://app.agent-hub.example";
        }
        return origin + "/global-appeal?id=" + caseId;
    }

    Snapshot snapshot() {
        return snapshot;
    }

    String lastError() {
        return lastError;
    }

    /**
     * Any non-number value, null included, gives the fallback.
     */
    private static long number(final Object value, final long fallback) {
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }
}
