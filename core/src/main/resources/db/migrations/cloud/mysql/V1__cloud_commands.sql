-- Commands received from StaffCore Cloud: executed once each, results kept until reported.
CREATE TABLE IF NOT EXISTS {prefix}cloud_commands (
    id VARCHAR(64) NOT NULL,
    type VARCHAR(64) NOT NULL,
    status VARCHAR(16) NOT NULL,
    result MEDIUMTEXT NULL,
    executed_at BIGINT NOT NULL,
    reported INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    INDEX {prefix}cloud_commands_reported (reported)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
