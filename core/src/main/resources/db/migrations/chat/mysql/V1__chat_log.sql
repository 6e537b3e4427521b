-- Chat messages for /chatlog and report attachments (ChatLogStore).
CREATE TABLE IF NOT EXISTS {prefix}chat_log (
    id CHAR(26) NOT NULL,
    uuid CHAR(36) NOT NULL,
    name VARCHAR(32) NOT NULL,
    server VARCHAR(64) NOT NULL,
    message VARCHAR(512) NOT NULL,
    blocked VARCHAR(16) NULL,
    created_at BIGINT NOT NULL,
    PRIMARY KEY (id),
    INDEX {prefix}chat_log_player (uuid, created_at),
    INDEX {prefix}chat_log_created (created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
