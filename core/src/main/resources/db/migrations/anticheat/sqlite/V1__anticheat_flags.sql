-- Archived anticheat flags, bursts merged into one row (AnticheatStore).
CREATE TABLE IF NOT EXISTS {prefix}anticheat_flags (
    id TEXT NOT NULL,
    uuid TEXT NOT NULL,
    name TEXT NOT NULL,
    source TEXT NOT NULL,
    check_name TEXT NOT NULL,
    detail TEXT NOT NULL,
    violations REAL NOT NULL,
    flags INTEGER NOT NULL,
    server TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS {prefix}anticheat_flags_player ON {prefix}anticheat_flags (uuid, created_at);
CREATE INDEX IF NOT EXISTS {prefix}anticheat_flags_created ON {prefix}anticheat_flags (created_at);
