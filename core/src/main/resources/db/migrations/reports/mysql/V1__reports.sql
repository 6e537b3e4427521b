-- Player reports (ReportRepository, legacy import).
CREATE TABLE IF NOT EXISTS {prefix}reports (
    id CHAR(26) NOT NULL,
    public_id VARCHAR(16) NOT NULL,
    reporter_uuid CHAR(36) NULL,
    reporter_name VARCHAR(64) NOT NULL,
    target_uuid CHAR(36) NOT NULL,
    target_name VARCHAR(64) NOT NULL,
    reason VARCHAR(255) NOT NULL,
    status VARCHAR(16) NOT NULL,
    handler_uuid CHAR(36) NULL,
    handler_name VARCHAR(64) NULL,
    note TEXT NULL,
    server VARCHAR(64) NULL,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    closed_at BIGINT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY {prefix}reports_public_id (public_id),
    INDEX {prefix}reports_status (status, created_at),
    INDEX {prefix}reports_reporter (reporter_uuid, target_uuid, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Rewards paid for accepted reports (ReportRewards).
CREATE TABLE IF NOT EXISTS {prefix}report_rewards (
    report_id CHAR(26) NOT NULL,
    reporter_uuid CHAR(36) NOT NULL,
    money DOUBLE NOT NULL DEFAULT 0,
    notified BOOLEAN NOT NULL DEFAULT 0,
    created_at BIGINT NOT NULL,
    PRIMARY KEY (report_id),
    INDEX {prefix}report_rewards_reporter (reporter_uuid, created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
