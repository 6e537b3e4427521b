-- One row per player (SqlPlayerService, legacy import).
CREATE TABLE IF NOT EXISTS {prefix}players (
    uuid CHAR(36) NOT NULL,
    name VARCHAR(64) NOT NULL,
    name_lower VARCHAR(64) NOT NULL,
    first_seen BIGINT NOT NULL,
    last_seen BIGINT NOT NULL,
    last_ip VARCHAR(64) NULL,
    PRIMARY KEY (uuid),
    INDEX {prefix}players_name_lower (name_lower, last_seen)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One row per (player, address) pair, which links accounts for /checkalts.
CREATE TABLE IF NOT EXISTS {prefix}player_ips (
    uuid CHAR(36) NOT NULL,
    ip VARCHAR(64) NOT NULL,
    first_seen BIGINT NOT NULL,
    last_seen BIGINT NOT NULL,
    PRIMARY KEY (uuid, ip),
    INDEX {prefix}player_ips_ip (ip)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
