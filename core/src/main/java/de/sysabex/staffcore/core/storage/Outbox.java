package de.sysabex.staffcore.core.storage;

import de.sysabex.staffcore.core.util.Json;
import de.sysabex.staffcore.core.util.Ulid;

import java.util.Map;

/**
 * Write-behind outbox: producers queue events into the {@code outbox} table via {@link #enqueue}.
 * Rows are only written while the outbox is enabled and a {@link Database} is attached; until then
 * it is a no-op.
 */
public final class Outbox {

    private volatile boolean enabled;
    private volatile Database database;
    private volatile String origin;

    /** Sets (or removes with null) the database the rows are written to. */
    public void attach(Database database) {
        this.database = database;
    }

    /** Whether the outbox is on AND a database is attached. */
    public boolean isEnabled() {
        return enabled && database != null;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Queues one event. No-op (returns null) when not attached/disabled, otherwise returns the row id. */
    public String enqueue(String type, Map<String, ?> payload) {
        // The volatile is read once, so a concurrent attach(null) between the check and the insert
        // cannot leave the insert without a database.
        Database db = this.database;
        if (!enabled || db == null) {
            return null;
        }
        // The ULID is both the row key and the return value. attempts and next_attempt_at start at
        // 0, and origin stays null until setOrigin is called.
        String id = Ulid.next();
        new Sql(db).update(
                "INSERT INTO " + db.table("outbox")
                        + " (id, event_type, payload, created_at, attempts, next_attempt_at, origin)"
                        + " VALUES (?, ?, ?, ?, 0, 0, ?)",
                id, type, Json.write(payload), System.currentTimeMillis(), origin);
        return id;
    }
}
