-- One row per player (SqlPlayerService, legacy import).
CREATE TABLE IF NOT EXISTS {prefix}players (
    uuid TEXT NOT NULL,
    name TEXT NOT NULL,
    name_lower TEXT NOT NULL,
    first_seen INTEGER NOT NULL,
    last_seen INTEGER NOT NULL,
    last_ip TEXT NULL,
    PRIMARY KEY (uuid)
);
CREATE INDEX IF NOT EXISTS {prefix}players_name_lower ON {prefix}players (name_lower, last_seen);

-- One row per (player, address) pair, which links accounts for /checkalts.
CREATE TABLE IF NOT EXISTS {prefix}player_ips (
    uuid TEXT NOT NULL,
    ip TEXT NOT NULL,
    first_seen INTEGER NOT NULL,
    last_seen INTEGER NOT NULL,
    PRIMARY KEY (uuid, ip)
);
CREATE INDEX IF NOT EXISTS {prefix}player_ips_ip ON {prefix}player_ips (ip);
