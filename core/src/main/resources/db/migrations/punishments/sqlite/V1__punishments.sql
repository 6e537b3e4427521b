-- Bans, IP bans, mutes, warnings and kicks (PunishmentRepository, legacy import).
CREATE TABLE IF NOT EXISTS {prefix}punishments (
    id TEXT NOT NULL,
    public_id TEXT NOT NULL,
    type TEXT NOT NULL,
    target_uuid TEXT NULL,
    target_name TEXT NULL,
    target_ip TEXT NULL,
    reason TEXT NOT NULL,
    reason_id TEXT NULL,
    actor_uuid TEXT NULL,
    actor_name TEXT NOT NULL,
    origin TEXT NOT NULL,
    server TEXT NULL,
    created_at INTEGER NOT NULL,
    expires_at INTEGER NULL,
    revoked_at INTEGER NULL,
    revoked_by_uuid TEXT NULL,
    revoked_by_name TEXT NULL,
    revoke_reason TEXT NULL,
    history_cleared INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE (public_id)
);
CREATE INDEX IF NOT EXISTS {prefix}punishments_active ON {prefix}punishments (type, target_uuid, revoked_at, expires_at);
CREATE INDEX IF NOT EXISTS {prefix}punishments_ip ON {prefix}punishments (type, target_ip);
CREATE INDEX IF NOT EXISTS {prefix}punishments_target ON {prefix}punishments (target_uuid, created_at);
