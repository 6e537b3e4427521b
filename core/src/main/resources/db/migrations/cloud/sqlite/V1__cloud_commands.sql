-- Commands received from StaffCore Cloud: executed once each, results kept until reported.
CREATE TABLE IF NOT EXISTS {prefix}cloud_commands (
    id TEXT NOT NULL PRIMARY KEY,
    type TEXT NOT NULL,
    status TEXT NOT NULL,
    result TEXT NULL,
    executed_at INTEGER NOT NULL,
    reported INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS {prefix}cloud_commands_reported ON {prefix}cloud_commands (reported);
