package de.sysabex.staffcore.module.chat;

import de.sysabex.staffcore.core.staff.ChatLog;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.Ulid;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * {@link ChatLog} implementation.
 *
 * <p>Messages are not written directly to the database; instead they are appended
 * to an in-memory queue that is flushed to the database in one transaction. Old
 * messages are pruned after {@code retention-days}.
 */
final class ChatLogStore implements ChatLog {

    /** Per message limit. */
    static final int MAX_MESSAGE = 512;

    private final Sql sql;
    private final Queue<Entry> pending = new ConcurrentLinkedQueue<>();

    /**
     * Volatile so a configure() on reload is seen by the threads that record, query and prune.
     */
    private volatile boolean enabled;
    private volatile int retentionDays;

    ChatLogStore(Sql sql, boolean enabled, int retentionDays) {
        this.sql = sql;
        configure(enabled, retentionDays);
    }

    void configure(boolean enabled, int retentionDays) {
        this.enabled = enabled;
        // Retention is at least one day.
        this.retentionDays = Math.max(1, retentionDays);
    }

    boolean enabled() {
        return enabled;
    }

    int retentionDays() {
        return retentionDays;
    }

    /** Only queues the message in memory. */
    void record(UUID uniqueId, String name, String server, String message, String blockedBy) {
        // While disabled nothing new is queued. Entries already queued are still written by
        // flush().
        if (!enabled) {
            return;
        }
        // Messages are cut to 512 characters here. Name and server are cut when written.
        String cut = message.length() > MAX_MESSAGE ? message.substring(0, MAX_MESSAGE) : message;
        pending.add(new Entry(Ulid.next(), uniqueId, name, server == null ? "-" : server,
                cut, blockedBy, System.currentTimeMillis()));
    }

    /** Writes all queued messages in a transaction. */
    synchronized int flush() {
        // Synchronized so concurrent flushes write their transactions one after another.
        if (pending.isEmpty()) {
            return 0;
        }
        List<Entry> batch = new ArrayList<>();
        Entry entry;
        // Drains the queue. Entries added meanwhile land in this batch or the next.
        while ((entry = pending.poll()) != null) {
            batch.add(entry);
        }
        String table = sql.table("chat_log");
        try {
            sql.transaction(con -> {
                for (Entry e : batch) {
                    // The name is limited to 32 characters and the server to 64.
                    Sql.update(con,
                            "INSERT INTO " + table
                                    + " (id, uuid, name, server, message, blocked, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                            e.id(), e.uniqueId().toString(), cut(e.name(), 32), cut(e.server(), 64),
                            e.message(), e.blocked(), e.createdAt());
                }
                return null;
            });
        } catch (RuntimeException ex) {
            // The rolled-back batch goes back into the queue, so the next flush writes it.
            pending.addAll(batch);
            throw ex;
        }
        return batch.size();
    }

    /** Deletes messages that are older than the configured retention period. */
    int prune() {
        // 14 days gives a cutoff of now minus 1,209,600,000 ms.
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        return sql.update("DELETE FROM " + sql.table("chat_log") + " WHERE created_at < ?", cutoff);
    }

    /** Last messages of the player since {@code since}, oldest first. */
    @Override
    public List<Entry> recent(UUID uniqueId, long since, int max) {
        if (!enabled || max <= 0) {
            return Collections.emptyList();
        }
        // Flushes first so queued messages are included. page() and count() do the same.
        flush();
        // Newest first with LIMIT keeps the latest max rows. The id breaks ties within one
        // millisecond.
        List<Entry> newestFirst = sql.query(
                "SELECT id, uuid, name, server, message, blocked, created_at FROM " + sql.table("chat_log")
                        + " WHERE uuid = ? AND created_at >= ? ORDER BY created_at DESC, id DESC LIMIT ?",
                ChatLogStore::entry, new Object[]{uniqueId.toString(), since, max});

        List<Entry> result = new ArrayList<>(newestFirst);
        // Reversed to return the rows oldest first.
        Collections.reverse(result);
        return result;
    }

    /** One page of the log for {@code /chatlog}, newest first. */
    List<Entry> page(UUID uniqueId, int page, int pageSize) {
        flush();
        // Page 3 with size 10 skips 20 rows. Page 0 or less is treated as page 1.
        return sql.query(
                "SELECT id, uuid, name, server, message, blocked, created_at FROM " + sql.table("chat_log")
                        + " WHERE uuid = ? ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?",
                ChatLogStore::entry, new Object[]{uniqueId.toString(), pageSize, Math.max(0, page - 1) * pageSize});
    }

    long count(UUID uniqueId) {
        flush();
        return sql.queryLong("SELECT COUNT(*) FROM " + sql.table("chat_log") + " WHERE uuid = ?", uniqueId.toString());
    }

    private static Entry entry(ResultSet rs) throws SQLException {
        return new Entry(
                rs.getString("id"),
                Sql.getUuid(rs, "uuid"),
                rs.getString("name"),
                rs.getString("server"),
                rs.getString("message"),
                rs.getString("blocked"),
                rs.getLong("created_at"));
    }

    private static String cut(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }
}
