-- Events waiting to be sent to the cloud service (Outbox, CloudConnection).
CREATE TABLE IF NOT EXISTS {prefix}outbox (
    id TEXT NOT NULL PRIMARY KEY,
    event_type TEXT NOT NULL,
    payload TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    attempts INTEGER NOT NULL DEFAULT 0,
    next_attempt_at INTEGER NOT NULL DEFAULT 0,
    origin TEXT,
    last_error TEXT
);
CREATE INDEX IF NOT EXISTS {prefix}outbox_due ON {prefix}outbox (next_attempt_at);

-- Capture requests a proxy queues for its backends (EvidenceRequests).
CREATE TABLE IF NOT EXISTS {prefix}evidence_requests (
    id TEXT NOT NULL PRIMARY KEY,
    player_uuid TEXT NOT NULL,
    trigger_type TEXT NOT NULL,
    reference TEXT,
    actor TEXT,
    created_at INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS {prefix}evidence_requests_created ON {prefix}evidence_requests (created_at);
