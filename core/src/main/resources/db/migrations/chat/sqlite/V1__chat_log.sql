-- Chat messages for /chatlog and report attachments (ChatLogStore).
CREATE TABLE IF NOT EXISTS {prefix}chat_log (
    id TEXT NOT NULL,
    uuid TEXT NOT NULL,
    name TEXT NOT NULL,
    server TEXT NOT NULL,
    message TEXT NOT NULL,
    blocked TEXT NULL,
    created_at INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS {prefix}chat_log_player ON {prefix}chat_log (uuid, created_at);
CREATE INDEX IF NOT EXISTS {prefix}chat_log_created ON {prefix}chat_log (created_at);
