package de.sysabex.staffcore.module.anticheat;

import de.sysabex.staffcore.core.event.AnticheatFlag;
import de.sysabex.staffcore.core.staff.AnticheatLog;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.Ulid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Anticheat flag archive plus {@link AnticheatLog} service.
 *
 * <p>Anticheat plugins may fire the same check many times in quick succession. Flags for
 * the same player, anticheat plugin and check within {@value #MERGE_MILLIS} ms are combined
 * into one counter; rows are written to the database in batches by {@link #flush()}.
 *
 * <p>All methods are thread-safe.
 */
final class AnticheatStore implements AnticheatLog {

    /** Two flags with the same key within this window count as one log entry with "flags". */
    static final long MERGE_MILLIS = 1_000;

    /** A (merged) flag row, filled with generated ID and server on first arrival. */
    private static final class Row {
        /**
         * The ID is fixed when the row is created, not when it is written.
         */
        final String id = Ulid.next();
        final UUID uniqueId;
        final String name;
        final String source;
        final String check;
        final String server;
        final long createdAt;
        String detail;
        double violations;
        int flags;

        Row(AnticheatFlag flag, String server) {
            this.uniqueId = flag.uniqueId();
            this.name = flag.name();
            this.source = flag.source();
            this.check = flag.check();
            this.server = server;
            this.createdAt = flag.createdAt();
            this.detail = flag.detail();
            this.violations = flag.violations();
            this.flags = 1;
        }
    }

    private final Sql sql;

    // Open rows still collect flags; closed rows wait to be written.
    private final Map<String, Row> open = new LinkedHashMap<>();
    private final List<Row> closed = new ArrayList<>();

    /**
     * volatile because prune reads it on a scheduler thread without the lock.
     */
    private volatile int retentionDays;

    AnticheatStore(Sql sql, int retentionDays) {
        this.sql = sql;
        // Retention is at least one day.
        this.retentionDays = Math.max(1, retentionDays);
    }

    void retentionDays(int retentionDays) {
        this.retentionDays = Math.max(1, retentionDays);
    }

    /** Registers a flag — combined into an open burst or a new log entry. */
    synchronized void record(AnticheatFlag flag, String server) {
        // Unlike the notify cooldown key, this key includes the source plugin.
        String key = flag.uniqueId() + "|" + flag.source() + "|" + flag.check();
        Row row = open.get(key);
        // The window is measured from the row's first flag, not its last. Flags at 0, 600 and 1200
        // ms give two rows, 2 flags and 1 flag.
        if (row != null && flag.createdAt() - row.createdAt < MERGE_MILLIS) {
            row.flags++;
            // A merged row keeps the highest VL and the most recent non-empty detail.
            row.violations = Math.max(row.violations, flag.violations());
            if (!flag.detail().isEmpty()) {
                row.detail = flag.detail();
            }
            return;
        }
        // The replaced row moves to closed, so each key has at most one open row.
        if (row != null) {
            closed.add(row);
        }
        open.put(key, new Row(flag, server));
    }

    /**
     * Writes out closed rows and open rows older than {@link #MERGE_MILLIS}.
     *
     * @return number of rows written
     */
    int flush() {
        List<Row> batch;
        // Rows are taken under the lock and written outside it, so record() does not wait on
        // database I/O.
        synchronized (this) {
            batch = new ArrayList<>(closed);
            closed.clear();
            long now = System.currentTimeMillis();
            Iterator<Row> it = open.values().iterator();
            while (it.hasNext()) {
                Row row = it.next();
                if (now - row.createdAt >= MERGE_MILLIS) {
                    batch.add(row);
                    it.remove();
                }
            }
        }
        if (batch.isEmpty()) {
            return 0;
        }
        final String table = sql.table("anticheat_flags");
        // All rows of one batch are inserted in a single transaction.
        sql.transaction(connection -> {
            for (Row r : batch) {
                Sql.update(connection, "INSERT INTO " + table
                        + " (id, uuid, name, source, check_name, detail, violations, flags, server, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        r.id, r.uniqueId.toString(), cut(r.name, 32), cut(r.source, 32), cut(r.check, 64),
                        cut(r.detail, 255), r.violations, r.flags, cut(r.server, 64), r.createdAt);
            }
            return null;
        });
        return batch.size();
    }

    /** Writes out everything — for shutdown. */
    int flushAll() {
        synchronized (this) {
            // Unlike flush(), this closes open rows of any age.
            closed.addAll(open.values());
            open.clear();
        }
        return flush();
    }

    /**
     * Deletes entries past the retention window.
     *
     * @return number of deleted rows
     */
    int prune() {
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        return sql.update(
                "DELETE FROM " + sql.table("anticheat_flags") + " WHERE created_at < ?", cutoff);
    }

    /**
     * Bursts still open are closed by this call, so further flags of the same burst start a new
     * row.
     */
    @Override
    public List<Summary> summary(UUID uniqueId, long since) {
        // Flush pending flags first, so the summary includes the latest flags.
        flushAll();
        // One result per source and check: summed flags, highest VL and latest time, with the most
        // flags first.
        return sql.query("SELECT source, check_name, SUM(flags) AS total, MAX(violations) AS vl, MAX(created_at) AS last_at FROM "
                        + sql.table("anticheat_flags")
                        + " WHERE uuid = ? AND created_at >= ? GROUP BY source, check_name ORDER BY total DESC, last_at DESC",
                rs -> new Summary(rs.getString("source"), rs.getString("check_name"),
                        rs.getInt("total"), rs.getDouble("vl"), rs.getLong("last_at")),
                uniqueId.toString(), since);
    }

    private static String cut(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }
}
