-- Player reports (ReportRepository, legacy import).
CREATE TABLE IF NOT EXISTS {prefix}reports (
    id TEXT NOT NULL,
    public_id TEXT NOT NULL,
    reporter_uuid TEXT NULL,
    reporter_name TEXT NOT NULL,
    target_uuid TEXT NOT NULL,
    target_name TEXT NOT NULL,
    reason TEXT NOT NULL,
    status TEXT NOT NULL,
    handler_uuid TEXT NULL,
    handler_name TEXT NULL,
    note TEXT NULL,
    server TEXT NULL,
    created_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL,
    closed_at INTEGER NULL,
    PRIMARY KEY (id),
    UNIQUE (public_id)
);
CREATE INDEX IF NOT EXISTS {prefix}reports_status ON {prefix}reports (status, created_at);
CREATE INDEX IF NOT EXISTS {prefix}reports_reporter ON {prefix}reports (reporter_uuid, target_uuid, status);

-- Rewards paid for accepted reports (ReportRewards).
CREATE TABLE IF NOT EXISTS {prefix}report_rewards (
    report_id TEXT NOT NULL,
    reporter_uuid TEXT NOT NULL,
    money REAL NOT NULL DEFAULT 0,
    notified INTEGER NOT NULL DEFAULT 0,
    created_at INTEGER NOT NULL,
    PRIMARY KEY (report_id)
);
CREATE INDEX IF NOT EXISTS {prefix}report_rewards_reporter ON {prefix}report_rewards (reporter_uuid, created_at);
