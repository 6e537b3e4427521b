-- Players that cannot be punished (SqlProtectionService).
CREATE TABLE IF NOT EXISTS {prefix}protected_players (
    uuid CHAR(36) NOT NULL,
    name VARCHAR(64) NOT NULL,
    added_by VARCHAR(64) NOT NULL,
    added_at BIGINT NOT NULL,
    PRIMARY KEY (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
