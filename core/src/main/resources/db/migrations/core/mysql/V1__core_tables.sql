-- Events waiting to be sent to the cloud service (Outbox, CloudConnection).
CREATE TABLE IF NOT EXISTS {prefix}outbox (
    id CHAR(26) NOT NULL PRIMARY KEY,
    event_type VARCHAR(64) NOT NULL,
    payload MEDIUMTEXT NOT NULL,
    created_at BIGINT NOT NULL,
    attempts INT NOT NULL DEFAULT 0,
    next_attempt_at BIGINT NOT NULL DEFAULT 0,
    origin VARCHAR(64) NULL,
    last_error VARCHAR(500) NULL,
    INDEX {prefix}outbox_due (next_attempt_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Capture requests a proxy queues for its backends (EvidenceRequests).
CREATE TABLE IF NOT EXISTS {prefix}evidence_requests (
    id CHAR(26) NOT NULL PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    trigger_type VARCHAR(32) NOT NULL,
    reference VARCHAR(64) NULL,
    actor VARCHAR(64) NULL,
    created_at BIGINT NOT NULL,
    INDEX {prefix}evidence_requests_created (created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
