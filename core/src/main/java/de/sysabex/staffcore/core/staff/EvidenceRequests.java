/*
 * Hands replay-capture requests from the proxy to a backend through a database table. On the
 * proxy, request inserts a row. On a backend, start schedules poll every two seconds; poll reads
 * recent rows, skips ids already in the in-memory handled map and asks the recorder to capture
 * each new one. start must run first, since database and mode are only set there, and stop cancels
 * polling so that request and poll return early.
 */
package de.sysabex.staffcore.core.staff;

import de.sysabex.staffcore.core.config.ServerMode;
import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.storage.Database;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.Ulid;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Relays replay capture requests from the proxy to the backend where the player is, via a
 * shared-database queue that the backend polls.
 */
public final class EvidenceRequests {
    /**
     * Also used as a grace period before startedAt, so requests queued just before this backend
     * started are still picked up.
     */
    static final long POLL_MS = 2000L;
    /** Requests older than this are considered answered or gone. */
    static final long MAX_AGE_MS = 60000L;
    /**
     * Rows older than ten minutes are deleted, at most once per that interval.
     */
    private static final long CLEANUP_AFTER_MS = 600000L;

    /** request id -> created at; de-duplicates requests already handled. */
    private final Map<String, Long> handled = new ConcurrentHashMap<String, Long>();
    private volatile Database database;
    private volatile ServerMode mode = ServerMode.STANDALONE;
    private volatile ScheduledTask task;
    private volatile long startedAt;
    private volatile long lastCleanup;

    public synchronized void start(Database database, ServerMode mode, final PlatformScheduler scheduler,
                                   final Supplier<EvidenceRecorder> recorder, final PluginLogger logger) {
        // Calling start again first cancels the old task and forgets the handled ids.
        stop();
        this.database = database;
        this.mode = mode;
        this.startedAt = System.currentTimeMillis();
        // Only a backend with a database polls; on a proxy or standalone server the fields are set
        // but no task runs.
        if (mode == ServerMode.BACKEND && database != null) {
            this.task = scheduler.runAsyncRepeating(new Runnable() {
                @Override public void run() {
                    // The recorder is fetched on each run, so one that becomes available later is
                    // used; a null recorder makes poll do nothing.
                    try { poll(recorder.get(), System.currentTimeMillis()); }
                    catch (RuntimeException | LinkageError ex) {
                        logger.warn("Could not check replay requests of the proxy: " + ex);
                    }
                }
            }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        ScheduledTask current = this.task;
        this.task = null;
        if (current != null) current.cancel();
        this.database = null;
        handled.clear();
    }

    /** Whether this process forwards requests to a backend (proxy with shared storage). */
    public boolean available() { return mode == ServerMode.PROXY && database != null; }

    /** Queues a capture request; the backend starts recording when it picks it up. */
    public boolean request(UUID player, String triggerType, String reference, String actor) {
        Database current = this.database;
        // The volatile field is read once into a local, so a concurrent stop cannot null it
        // between the check and the insert.
        if (mode != ServerMode.PROXY || current == null || player == null) return false;
        new Sql(current).update("INSERT INTO " + current.table("evidence_requests")
                        + " (id, player_uuid, trigger_type, reference, actor, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?)",
                Ulid.next(), player.toString(), triggerType, reference, actor, System.currentTimeMillis());
        return true;
    }

    /** Called from the timer. */
    void poll(EvidenceRecorder recorder, long now) {
        Database current = this.database;
        if (current == null || recorder == null) return;
        Sql sql = new Sql(current);
        // For example, startedAt 100000 and now 130000 give max(98000, 70000) = 98000; at now
        // 200000 it is max(98000, 140000) = 140000. The window therefore never reaches back past
        // startup minus one poll, or past one minute.
        long since = Math.max(startedAt - POLL_MS, now - MAX_AGE_MS);
        List<Request> requests = sql.query("SELECT id, player_uuid, trigger_type, reference, actor, created_at"
                        + " FROM " + current.table("evidence_requests") + " WHERE created_at >= ? ORDER BY created_at",
                rs -> new Request(rs.getString("id"), rs.getString("player_uuid"),
                        rs.getString("trigger_type"), rs.getString("reference"),
                        rs.getString("actor"), rs.getLong("created_at")),
                since);
        for (Request request : requests) {
            // putIfAbsent both tests and marks an id, so each request is captured once even though
            // it stays in the query window for up to a minute. It is marked before capture, so a
            // request whose capture throws is not retried.
            if (handled.putIfAbsent(request.id, request.createdAt) != null) continue;
            UUID player;
            // A malformed player id is skipped and stays marked as handled.
            try { player = UUID.fromString(request.player); } catch (IllegalArgumentException ex) { continue; }
            recorder.capture(player, request.triggerType, request.reference, request.actor);
        }
        Iterator<Long> seen = handled.values().iterator();
        while (seen.hasNext()) if (seen.next().longValue() < now - MAX_AGE_MS * 2) seen.remove();
        if (now - lastCleanup > CLEANUP_AFTER_MS) {
            // lastCleanup starts at zero, so the first poll already deletes old rows.
            lastCleanup = now;
            sql.update("DELETE FROM " + current.table("evidence_requests") + " WHERE created_at < ?",
                    now - CLEANUP_AFTER_MS);
        }
    }

    private static final class Request {
        final String id;
        final String player;
        final String triggerType;
        final String reference;
        final String actor;
        final long createdAt;

        Request(String id, String player, String triggerType, String reference, String actor, long createdAt) {
            this.id = id;
            this.player = player;
            this.triggerType = triggerType;
            this.reference = reference;
            this.actor = actor;
            this.createdAt = createdAt;
        }
    }
}
