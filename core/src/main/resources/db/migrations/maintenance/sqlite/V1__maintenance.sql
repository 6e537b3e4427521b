-- The maintenance state, a single row with id 1 (MaintenanceService).
CREATE TABLE IF NOT EXISTS {prefix}maintenance (
    id INTEGER NOT NULL,
    enabled INTEGER NOT NULL DEFAULT 0,
    reason TEXT NULL,
    changed_by TEXT NULL,
    changed_at INTEGER NOT NULL DEFAULT 0,
    ends_at INTEGER NULL,
    PRIMARY KEY (id)
);

-- Players that may join during maintenance.
CREATE TABLE IF NOT EXISTS {prefix}maintenance_whitelist (
    uuid TEXT NOT NULL,
    name TEXT NOT NULL,
    added_by TEXT NOT NULL,
    added_at INTEGER NOT NULL,
    PRIMARY KEY (uuid)
);
