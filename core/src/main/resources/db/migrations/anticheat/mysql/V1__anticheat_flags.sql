-- Archived anticheat flags, bursts merged into one row (AnticheatStore).
CREATE TABLE IF NOT EXISTS {prefix}anticheat_flags (
    id CHAR(26) NOT NULL,
    uuid CHAR(36) NOT NULL,
    name VARCHAR(32) NOT NULL,
    source VARCHAR(32) NOT NULL,
    check_name VARCHAR(64) NOT NULL,
    detail VARCHAR(255) NOT NULL,
    violations DOUBLE NOT NULL,
    flags INT NOT NULL,
    server VARCHAR(64) NOT NULL,
    created_at BIGINT NOT NULL,
    PRIMARY KEY (id),
    INDEX {prefix}anticheat_flags_player (uuid, created_at),
    INDEX {prefix}anticheat_flags_created (created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
