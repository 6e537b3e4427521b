-- Players that cannot be punished (SqlProtectionService).
CREATE TABLE IF NOT EXISTS {prefix}protected_players (
    uuid TEXT NOT NULL,
    name TEXT NOT NULL,
    added_by TEXT NOT NULL,
    added_at INTEGER NOT NULL,
    PRIMARY KEY (uuid)
);
