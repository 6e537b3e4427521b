/*
 * Pairs this server with the cloud service, stores the resulting credentials and, while linked,
 * runs repeating async tasks for heartbeat, outbox flush, command polling and uploads. A flush
 * reads up to BATCH outbox rows that are due and belong to this origin, replaces IP fields with
 * keyed hashes, posts them signed, deletes the ids the service acknowledges and pushes the rest
 * back with an exponential delay. Every response passes through handle, which updates state,
 * lastContact and lastError; transport exceptions go through unreachable instead. A successful
 * heartbeat feeds the sibling features and can start or replace a realtime client, whose
 * notifications force an immediate poll. The volatile credentials and state fields are shared
 * between the scheduled tasks, link and unlink, and the status command.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.BuildInfo;
import de.sysabex.staffcore.core.config.ServerMode;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.Json;
import de.sysabex.staffcore.core.util.ServerVersion;
import de.sysabex.staffcore.module.maintenance.MaintenanceService;
import de.sysabex.staffcore.module.tickets.TicketService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects the server to the StaffCore Cloud web service.
 *
 * <p>The outbox is shipped to the API, signed with the key from pairing, and only the events the
 * service accepted are deleted — failures stay queued and are retried with exponential backoff.
 *
 * <p>The server talks to the cloud, never the other way round: pairing, heartbeats, pushes and
 * command polls are all outbound requests.
 */
public final class CloudConnection {
    /** Heartbeat interval. */
    static final int HEARTBEAT_SECONDS = 30;

    /** Events per push. */
    private static final int BATCH = 100;

    /**
     * activate sets CONNECTED, handle sets REJECTED on a 401 and CONNECTED on success, unreachable
     * sets UNREACHABLE, and unlink sets NOT_LINKED. While REJECTED, heartbeat, flush and poll
     * return early, so only a new link leaves that state.
     */
    public enum State {
        /** Not paired; the outbox is disabled. */
        NOT_LINKED,
        /** Paired and reachable. */
        CONNECTED,
        /** Paired, but the last contact failed; events accumulate in the outbox. */
        UNREACHABLE,
        /** The service rejected the credentials. Re-pair needed. */
        REJECTED
    }

    /**
     * Upper bound of ten minutes for the retry delay computed in backoff.
     */
    private static final long MAX_BACKOFF_MILLIS = 10 * 60_000L;

    private final ModuleContext context;
    private final Path credentialsFile;
    private final AgentClient client;
    private final CommandExecutor executor;
    private final RoleSync roleSync;
    private final LiveChatRelay liveChat;
    private final WebConsole console;
    private final LicenseSync licenses;
    private final CloudUploads uploads;
    private final GlobalBans globalBans;
    private final TranslationSync translations;
    private final PluginUpdater updater;
    private final UpdateCheck updateCheck;

    /**
     * Set while flushSafely is draining, so an overlapping timer tick or a flush started by
     * pollCommands returns at once instead of sending the same rows twice.
     */
    private final AtomicBoolean flushing = new AtomicBoolean();
    /**
     * Set while a poll runs, so a forced poll from a realtime notification and a timed poll never
     * run at once.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    /**
     * Replaced only inside the synchronized updateRealtime and stopRealtime; volatile lets
     * realtimeConnected read it without taking the lock.
     */
    private volatile RealtimeClient realtime;
    /**
     * Epoch millis of the last poll start; the initial 0 means the first timed poll is never
     * skipped.
     */
    private volatile long lastPoll;
    /** With the realtime channel up, the poll is only a safety net; without it, it is the delivery path. */
    static final long POLL_WITH_REALTIME_MILLIS = 30_000L;

    /**
     * Handles from activate; stop cancels and clears them, so a re-link that activates again does
     * not duplicate the timers.
     */
    private final List<ScheduledTask> tasks = new ArrayList<>();
    /**
     * Null means not linked. Most methods copy this into a local first, so one call works with one
     * pairing even if link or unlink swaps it meanwhile.
     */
    private volatile CloudCredentials credentials;
    private volatile State state = State.NOT_LINKED;
    /**
     * Epoch millis of the last handled response; 0 means none yet.
     */
    private volatile long lastContact;
    private volatile String lastError;

    CloudConnection(ModuleContext context, Path credentialsFile) {
        this.context = context;
        this.credentialsFile = credentialsFile;
        // The User-Agent takes the form "StaffCore/<build version> (<platform name>)".
        this.client = new AgentClient("StaffCore/" + BuildInfo.version()
                + " (" + context.platform().platformName() + ")");
        this.roleSync = new RoleSync(context);
        this.liveChat = new LiveChatRelay(context);
        this.console = new WebConsole(context);
        this.licenses = new LicenseSync(context, this);
        // The sibling features keep their files next to the credentials file.
        this.uploads = new CloudUploads(context, this,
                credentialsFile.resolveSibling("uploads"));
        this.globalBans = new GlobalBans(context, this,
                credentialsFile.resolveSibling("global-bans.json"));
        this.translations = new TranslationSync(context, this,
                credentialsFile.resolveSibling("translations.json"));
        this.updater = new PluginUpdater(context, this,
                credentialsFile.resolveSibling("update.json"));
        this.updateCheck = new UpdateCheck(context, this);
        // Built last because it takes the role sync, live chat, console and updater created above.
        this.executor = new CommandExecutor(context, roleSync, liveChat, console, updater);
    }

    LiveChatRelay liveChat() {
        return liveChat;
    }

    RoleSync roleSync() {
        return roleSync;
    }

    GlobalBans globalBans() {
        return globalBans;
    }

    TranslationSync translations() {
        return translations;
    }

    PluginUpdater updater() {
        return updater;
    }

    UpdateCheck updateCheck() {
        return updateCheck;
    }

    CloudUploads uploads() {
        return uploads;
    }

    /**
     * Signed POST against the paired service instance, for sibling cloud features. Fails fast
     * while not linked.
     */
    AgentClient.Response postSigned(String endpoint, Map<String, ?> body) throws IOException {
        // Reads the field once, so the null check and the request use the same credentials.
        CloudCredentials current = credentials;
        if (current == null) {
            throw new IOException("not linked");
        }
        return client.postSigned(current, endpoint, body);
    }

    /** Signed POST with an explicit read timeout. */
    AgentClient.Response postSigned(String endpoint, Map<String, ?> body,
                                                int readTimeoutMillis) throws IOException {
        // Same local copy and fail-fast rule as the overload above.
        CloudCredentials current = credentials;
        if (current == null) {
            throw new IOException("not linked");
        }
        return client.postSigned(current, endpoint, body, readTimeoutMillis);
    }

    /**
     * Global bans and the updater start whether or not the server is linked; the timers only start
     * when a credentials file loads.
     */
    void start() throws IOException {
        globalBans.load();
        updater.start();
        credentials = CloudCredentials.load(credentialsFile);
        if (credentials != null) {
            activate();
        }
    }

    /**
     * Leaves credentials and state as they are; link and unlink call this before they change the
     * identity, so no timer keeps running with the old one.
     */
    void stop() {
        for (ScheduledTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
        stopRealtime();
        context.outbox().setEnabled(false);
    }

    /**
     * Pairs with the service. On success the returned credentials are persisted and the
     * connection is activated. Safe to call again to re-pair.
     */
    AgentClient.Response link(String code) throws IOException {
        // The URL read here is stored in the new credentials, so later signed requests use the URL
        // from pairing time.
        String apiUrl = context.config().node("api-url").getString("https://api.example/api/agent/v1");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("protocol", 1);
        body.putAll(serverInfo());

        AgentClient.Response response = client.post(apiUrl, "pair", body);
        // A failed pair returns before stop(), so a failed re-pair leaves the existing link and
        // its timers running.
        if (!response.ok()) {
            return response;
        }

        // Cancelling first keeps heartbeat, flush and poll from running while the credentials and
        // the outbox origin are swapped.
        stop();
        // Drop replicated state of any previous pairing.
        globalBans.clear();
        translations.clear();
        CloudCredentials previous = credentials;
        credentials = new CloudCredentials(
                apiUrl,
                str(response.body, "server_id"),
                str(response.body, "secret"),
                str(response.body, "ip_hash_key"),
                str(response.body, "server_name"),
                str(response.body, "team"));
        // Only a re-pair has a previous identity; on a first link nothing needs moving.
        if (previous != null) {
            // Events queued under the old identity move to the new one.
            context.sql().update("UPDATE " + context.sql().table("outbox")
                    + " SET origin = ? WHERE origin = ?", credentials.serverId, previous.serverId);
        }
        // Saved before activate, so a restart after this point loads the new pairing in start().
        credentials.save(credentialsFile);
        context.logger().info("Linked to StaffCore Cloud as '" + credentials.serverName
                + "' (" + credentials.team + ")");
        activate();
        return response;
    }

    void unlink() throws IOException {
        stop();
        // Drop this identity's queued events along with those without an origin.
        String serverId = credentials == null ? null : credentials.serverId;
        credentials = null;
        state = State.NOT_LINKED;
        Files.deleteIfExists(credentialsFile);
        uploads.clear();
        globalBans.clear();
        translations.clear();
        context.sql().update("DELETE FROM " + context.sql().table("outbox")
                + " WHERE origin = ? OR origin IS NULL", serverId);
    }

    /**
     * Needs non-null credentials. The heartbeat fires at once; flush and poll use configured
     * seconds with a floor of 1, so a 0 or negative setting becomes 1 second. Uploads start after
     * 10 seconds and then repeat every 30 seconds.
     */
    private void activate() {
        state = State.CONNECTED;
        // New outbox events are tagged with this server id.
        context.outbox().setOrigin(credentials.serverId);
        context.outbox().setEnabled(true);
        long flush = Math.max(1, context.config().node("flush-seconds").getInt(5));
        tasks.add(context.scheduler().runAsyncRepeating(this::heartbeatSafely,
                0L, HEARTBEAT_SECONDS, TimeUnit.SECONDS));
        tasks.add(context.scheduler().runAsyncRepeating(this::flushSafely, flush, flush, TimeUnit.SECONDS));

        // Fallback delivery path: commands are picked up by polling even without a realtime socket.
        long poll = Math.max(1, context.config().node("command-poll-seconds").getInt(3));
        tasks.add(context.scheduler().runAsyncRepeating(() -> pollSafely(false), poll, poll, TimeUnit.SECONDS));

        tasks.add(context.scheduler().runAsyncRepeating(uploads::uploadSafely, 10L, 30L, TimeUnit.SECONDS));
    }

    /**
     * Timed example: with the socket subscribed and the last poll 12 s ago, the tick is skipped;
     * at 30 s or more it polls. Without a subscription every tick polls, and forced polls ignore
     * the timer.
     */
    private void pollSafely(boolean forced) {
        // While the socket is up the poll is only a safety net;
        // without it the poll is the whole delivery path.
        if (!forced && realtimeConnected() && System.currentTimeMillis() - lastPoll < POLL_WITH_REALTIME_MILLIS) {
            return;
        }

        if (!polling.compareAndSet(false, true)) {
            return;
        }

        // Set before the request, so a failed poll still counts toward the 30-second window.
        lastPoll = System.currentTimeMillis();

        try {
            pollCommands();
        } catch (IOException | RuntimeException ex) {
            unreachable(ex);
        } finally {
            polling.set(false);
        }
    }

    /**
     * Fetches pending console commands from the service and executes the ones not run yet.
     * Returns how many commands were received. Also reports results of previously executed
     * commands whose result POST failed.
     */
    int pollCommands() throws IOException {
        // An unlinked or rejected server gets 0 without any request.
        CloudCredentials current = credentials;
        if (current == null || state == State.REJECTED) {
            return 0;
        }

        // Results are reported before the fetch, so results left over from earlier failures go
        // first, and again after execution so new ones go out in the same poll.
        reportPendingResults(current);

        AgentClient.Response response = client.postSigned(current, "commands", new LinkedHashMap<>());
        // handle runs before the body check, so a 401 marks the state rejected even though the
        // method then returns 0.
        handle(response);
        Object commands = response.body.get("commands");
        if (!response.ok() || !(commands instanceof List)) {
            return 0;
        }

        Sql sql = context.sql();
        String table = sql.table("cloud_commands");
        int received = 0;
        // received counts every map item, including ones skipped as already executed, so a
        // redelivered batch still triggers a flush.
        for (Object item : (List<?>) commands) {
            if (!(item instanceof Map<?, ?>)) {
                continue;
            }

            Map<String, Object> command = (Map<String, Object>) item;
            // A missing id becomes the string "null".
            String id = String.valueOf(command.get("id"));
            received++;

            // Commands already executed are not run again.
            if (sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE id = ?", id) > 0) {
                continue;
            }

            Object payload = command.get("payload");
            CommandExecutor.Outcome outcome = executor.execute(
                    String.valueOf(command.get("type")),
                    payload instanceof Map ? (Map<String, Object>) payload : new LinkedHashMap<>(),
                    command.get("issued_by") == null ? null : String.valueOf(command.get("issued_by")));
            // Stored with reported = 0, so reportPendingResults sends the outcome and keeps
            // retrying until the service accepts it or answers 404.
            sql.update("INSERT INTO " + table
                            + " (id, type, status, result, executed_at, reported) VALUES (?, ?, ?, ?, ?, 0)",
                    id, String.valueOf(command.get("type")),
                    outcome.succeeded ? "succeeded" : "failed",
                    Json.write(outcome.result), System.currentTimeMillis());
            context.logger().info("Executed command " + command.get("type") + " from StaffCore Cloud: "
                    + (outcome.succeeded ? "ok" : outcome.result.get("error")));
        }

        reportPendingResults(current);

        // Commands may have queued events in the outbox — don't wait for the flush timer.
        if (received > 0) {
            context.scheduler().runAsync(this::flushSafely);
        }
        return received;
    }

    /**
     * Sends at most 50 unreported results per call, in ascending id order, and stops at the first
     * failure.
     */
    private void reportPendingResults(CloudCredentials current) throws IOException {
        Sql sql = context.sql();
        String table = sql.table("cloud_commands");
        List<Object[]> pending = sql.query("SELECT id, status, result FROM " + table
                        + " WHERE reported = 0 ORDER BY id LIMIT 50",
                rs -> new Object[]{rs.getString(1), rs.getString(2), rs.getString(3)});
        for (Object[] row : pending) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("id", row[0]);
            body.put("status", row[1]);
            // The result was stored as JSON text, so it is parsed back into a structure before
            // posting.
            body.put("result", row[2] == null ? null : Json.parse((String) row[2]));

            AgentClient.Response response = client.postSigned(current, "commands/result", body);
            handle(response);
            // A 404 is final: mark reported instead of retrying.
            if (!response.ok() && response.status != 404) {
                // Returning leaves this row and all later rows at reported = 0 for the next call.
                return;
            }
            sql.update("UPDATE " + table + " SET reported = 1 WHERE id = ?", row[0]);
        }
    }

    private void heartbeatSafely() {
        try {
            heartbeat();
        } catch (IOException | RuntimeException ex) {
            unreachable(ex);
        }
    }

    /**
     * Same early return as flush and poll when unlinked or rejected.
     */
    void heartbeat() throws IOException {
        CloudCredentials current = credentials;
        if (current == null || state == State.REJECTED) {
            return;
        }

        // serverInfo returns a fresh map, so adding fields here changes no shared state.
        Map<String, Object> body = serverInfo();
        body.put("online_players", context.platform().onlinePlayers().size());
        body.put("modules", new ArrayList<>(context.staffCore().enabledModules()));
        body.put("console", console.info());
        // Ticket categories and maintenance data are sent only when those services are present;
        // the permission provider is sent as null when absent.
        context.staffCore().service(TicketService.class)
                .ifPresent(tickets -> body.put("ticket_categories", new ArrayList<>(tickets.categories())));
        body.put("permission_provider", context.staffCore().service(OfflinePermissions.class)
                .map(OfflinePermissions::providerName).orElse(null));
        context.staffCore().service(MaintenanceService.class)
                .ifPresent(maintenance -> body.put("maintenance", maintenance.snapshot()));
        body.put("lang_catalog_hash", translations.catalogHash());

        AgentClient.Response response = client.postSigned(current, "heartbeat", body);
        handle(response);
        if (response.ok()) {
            // The rest of this block runs only for a successful heartbeat; a realtime endpoint of
            // null stops any running client.
            updateRealtime(RealtimeClient.Endpoint.from(response.body.get("realtime")));
            // Apply the service's role nodes before checking.
            roleSync.nodes(response.body.get("role_sync"));
            roleSync.check();
            licenses.sync(response.body.get("license"), current);
            globalBans.onHeartbeat(response.body.get("global_bans"));
            // Logins are left to the proxy only on a backend whose network reports the proxy online.
            Object network = response.body.get("network");
            // Logins are left to the proxy only when this server runs in BACKEND mode and the
            // network map says "proxy_online" is true; any other mode or a missing map sends
            // false.
            globalBans.proxyHandlesLogins(context.coreConfig().mode() == ServerMode.BACKEND
                    && network instanceof Map<?, ?> && Boolean.TRUE.equals(((Map<?, ?>) network).get("proxy_online")));
            translations.onHeartbeat(response.body.get("translations"));
            updater.onHeartbeat(response.body.get("update"));
        }
    }

    /**
     * Synchronized with stopRealtime, so overlapping heartbeats cannot start two clients. An
     * unchanged endpoint keeps the current client, and any change replaces it.
     */
    private synchronized void updateRealtime(RealtimeClient.Endpoint endpoint) {
        RealtimeClient current = realtime;
        if (endpoint == null || state == State.REJECTED) {
            stopRealtime();
            return;
        }

        if (current != null && current.endpoint().equals(endpoint)) {
            return;
        }

        stopRealtime();
        // The credentials are captured once, so channel authorization for this client keeps using
        // the pairing it was built with.
        CloudCredentials credentials = this.credentials;
        RealtimeClient realtimeClient = new RealtimeClient(
                endpoint,
                "private-server." + credentials.serverId,
                (socketId, channel) -> authorize(credentials, socketId, channel),
                // A realtime notification triggers an immediate poll.
                () -> context.scheduler().runAsync(() -> pollSafely(true)),
                context.logger());
        realtime = realtimeClient;
        realtimeClient.start();
    }

    /**
     * Returns the service's "auth" value as a string and throws if the request fails or that value
     * is missing, so the realtime client gets an exception instead of an empty token.
     */
    private String authorize(CloudCredentials credentials, String socketId, String channel) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("socket_id", socketId);
        body.put("channel_name", channel);
        AgentClient.Response response = client.postSigned(credentials, "broadcasting/auth", body);
        if (!response.ok() || response.body.get("auth") == null) {
            throw new IOException("channel authorization failed: HTTP " + response.status);
        }

        return response.body.get("auth").toString();
    }

    private synchronized void stopRealtime() {
        if (realtime != null) {
            realtime.stop();
            realtime = null;
        }
    }

    /**
     * True only once a client exists and reports a subscription; a started but unsubscribed client
     * still counts as not connected.
     */
    boolean realtimeConnected() {
        RealtimeClient realtimeClient = realtime;
        return realtimeClient != null && realtimeClient.isSubscribed();
    }

    /**
     * The loop continues only while a flush removes exactly BATCH events. For example, 250 due and
     * accepted events take three passes: 100, 100, then 50, which ends it.
     */
    private void flushSafely() {
        if (!flushing.compareAndSet(false, true)) {
            return;
        }

        try {
            // Keep draining without waiting for the next tick while full batches are coming in.
            while (flush() == BATCH) {
                // catching up a backlog
            }
        } catch (IOException | RuntimeException ex) {
            unreachable(ex);
        } finally {
            flushing.set(false);
        }
    }

    /**
     * Sends one batch of queued events. Returns the number of events acknowledged-and-deleted.
     * On a failed transport or non-success response the batch stays queued for a later attempt.
     */
    int flush() throws IOException {
        CloudCredentials current = credentials;
        if (current == null || state == State.REJECTED) {
            return 0;
        }

        Sql sql = context.sql();
        String table = sql.table("outbox");
        // Only rows whose next_attempt_at has passed are sent, so rows that were backed off wait
        // for their delay.
        long now = System.currentTimeMillis();
        List<Object[]> rows = sql.query("SELECT id, event_type, payload, created_at, attempts FROM "
                        + table + " WHERE next_attempt_at <= ? AND (origin = ? OR origin IS NULL) ORDER BY id LIMIT " + BATCH,
                rs -> new Object[]{
                        rs.getString(1),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getLong(4),
                        rs.getInt(5)},
                now, current.serverId);
        if (rows.isEmpty()) {
            return 0;
        }

        List<Map<String, Object>> events = new ArrayList<>();
        for (Object[] row : rows) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("id", row[0]);
            event.put("type", row[1]);
            // The payload is parsed and hashed on every send; the stored row keeps the raw
            // payload.
            event.put("payload", hashIps(Json.parse((String) row[2]), current.ipHashKey));
            event.put("created_at", row[3]);
            events.add(event);
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("events", events);

        AgentClient.Response response;
        try {
            response = client.postSigned(current, "events", body);
        } catch (IOException ex) {
            // The batch is pushed back first, then the exception is rethrown, so flushSafely also
            // marks the connection unreachable.
            backoff(sql, table, rows, ex.toString());
            throw ex;
        }

        // A non-success status backs off the whole batch and returns 0, which also ends the drain
        // loop.
        if (!response.ok()) {
            backoff(sql, table, rows, "HTTP " + response.status + " " + response.body);
            // After a 401, handle sets the state to REJECTED, so later flushes return early.
            handle(response);
            return 0;
        }

        handle(response);

        // Only the accepted ids are removed; anything the service did not acknowledge stays queued.
        int removed = 0;
        Object accepted = response.body.get("accepted");
        // Ids the service leaves out of "accepted" keep their current next_attempt_at, so they are
        // sent again on the next flush without extra delay.
        if (accepted instanceof List<?>) {
            for (Object id : (List<?>) accepted) {
                removed += sql.update("DELETE FROM " + table + " WHERE id = ?", String.valueOf(id));
            }
        }
        return removed;
    }

    /**
     * The delay is min(10 min, 5000 ms << min(attempts, 16)). For example, attempt 1 waits 10 s,
     * attempt 2 waits 20 s, attempt 6 waits 320 s, and attempt 7 would wait 640 s but is capped at
     * 600 s. Stored error text is cut to 500 characters.
     */
    private static void backoff(Sql sql, String table, List<Object[]> rows, String error) {
        long now = System.currentTimeMillis();
        for (Object[] row : rows) {
            int attempts = ((Integer) row[4]) + 1;
            long delay = Math.min(MAX_BACKOFF_MILLIS, 5_000L << Math.min(attempts, 16));
            sql.update("UPDATE " + table + " SET attempts = ?, next_attempt_at = ?, last_error = ? WHERE id = ?",
                    attempts, now + delay,
                    error.length() > 500 ? error.substring(0, 500) : error, row[0]);
        }
    }

    /**
     * Replaces raw IPs in any {@code ip} or {@code *_ip} field with a keyed hash, recursively,
     * so the service never receives raw IPs.
     */
    static Object hashIps(Object value, String key) {
        if (value instanceof Map<?, ?>) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                String name = entry.getKey();
                if ((name.equals("ip") || name.endsWith("_ip")) && entry.getValue() instanceof String) {
                    result.put(name + "_hash", AgentSigner.hmacHex(key == null ? "" : key, (String) entry.getValue()));
                } else {
                    result.put(name, hashIps(entry.getValue(), key));
                }
            }
            return result;
        }

        if (value instanceof List<?>) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(hashIps(item, key));
            }
            return result;
        }

        return value;
    }

    /** Lets sibling cloud features run the same state upkeep as flush/heartbeat. */
    void handleResponse(AgentClient.Response response) {
        handle(response);
    }

    /**
     * Every response, even a failed one, refreshes lastContact. A 401 sets REJECTED and warns only
     * on the transition into it. Success sets CONNECTED, clears the error and logs recovery only
     * when coming from UNREACHABLE. Any other status keeps the state and records "HTTP <status>".
     */
    private void handle(AgentClient.Response response) {
        lastContact = System.currentTimeMillis();
        if (response.status == 401) {
            if (state != State.REJECTED) {
                context.logger().warn("StaffCore Cloud rejected this server (unlinked in the web interface?). "
                        + "Link it again with /staffcore cloud link <code>. Reason: " + response.body.get("reason"));
            }
            state = State.REJECTED;
            lastError = String.valueOf(response.body.get("reason"));
        } else if (response.ok()) {
            if (state == State.UNREACHABLE) {
                context.logger().info("StaffCore Cloud reachable again");
            }
            state = State.CONNECTED;
            lastError = null;
        } else {
            lastError = "HTTP " + response.status;
        }
    }

    /**
     * The warning is logged only when leaving CONNECTED, so repeated failures do not flood the
     * log. REJECTED and the unlinked state are never overwritten.
     */
    void unreachable(Exception ex) {
        if (state == State.CONNECTED) {
            context.logger().warn("StaffCore Cloud not reachable, events are queued: " + ex.getMessage());
        }
        if (state != State.REJECTED && credentials != null) {
            state = State.UNREACHABLE;
        }
        lastError = ex.getMessage();
    }

    /**
     * Shared by pairing and heartbeat; a null Minecraft version is sent as null.
     */
    private Map<String, Object> serverInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        ServerVersion mc = context.platform().minecraftVersion();
        info.put("plugin_version", BuildInfo.version());
        info.put("minecraft_version", mc == null ? null : mc.toString());
        info.put("platform_version", context.platform().platformName() + " " + context.platform().platformVersion());
        info.put("release_platform", BuildInfo.distribution());
        info.put("server_mode", context.coreConfig().mode().name().toLowerCase(Locale.ROOT));
        return info;
    }

    // Accessors for /staffcore cloud status.

    State state() {
        return state;
    }

    CloudCredentials credentials() {
        return credentials;
    }

    long lastContact() {
        return lastContact;
    }

    String lastError() {
        return lastError;
    }

    /**
     * Counts the same origin set that flush reads, including rows still waiting out a backoff.
     * When unlinked, only rows with a null origin are counted.
     */
    long queued() {
        CloudCredentials current = credentials;
        return context.sql().queryLong("SELECT COUNT(*) FROM " + context.sql().table("outbox")
                + " WHERE origin = ? OR origin IS NULL", current == null ? null : current.serverId);
    }

    /**
     * A missing or null key gives null; any other value is turned into text with toString.
     */
    private static String str(Map<String, Object> json, String key) {
        Object value = json.get(key);
        return value == null ? null : value.toString();
    }
}
