/*
 * Stores punishments in one table and reads them back, turning rows into Punishment objects
 * through map. Each insert gets a ULID primary id and a short public id that is checked against
 * existing rows. Active means not revoked and either without an expiry or expiring after a time
 * the caller passes in. History and warn counts skip rows flagged history_cleared, and
 * clearHistory sets that flag instead of deleting rows.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.ShortId;
import de.sysabex.staffcore.core.util.Ulid;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/** Persistence for punishments. */
final class PunishmentRepository {

    /**
     * Goes after a WHERE clause and needs one more parameter, the current time, which must come
     * after that clause's own parameters. A NULL expires_at means permanent.
     */
    private static final String ACTIVE =
            " AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)";

    private final Sql sql;
    private final String table;

    PunishmentRepository(Sql sql) {
        this.sql = sql;
        // The table name is looked up once and joined into every statement below.
        this.table = sql.table("punishments");
    }

    Punishment insert(PunishmentType type, UUID targetUuid, String targetName, String targetIp,
                      String reason, String reasonId, UUID actorUuid, String actorName,
                      String origin, String server, long now, Long expiresAt) {
        // There are two identifiers: id is the internal key that revoke matches on, and publicId
        // is the short code that findByPublicId looks up.
        String id = Ulid.next();
        String publicId = uniquePublicId();
        // The reason is cut to 255 characters, the actor name to 32 and the server to 64 before
        // storage. The target name is stored as given, and history_cleared starts at 0.
        sql.update("INSERT INTO " + table
                        + " (id, public_id, type, target_uuid, target_name, target_ip, reason, reason_id,"
                        + " actor_uuid, actor_name, origin, server, created_at, expires_at, history_cleared)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                id, publicId, type, targetUuid, targetName, targetIp, truncate(reason, 255), reasonId,
                actorUuid, truncate(actorName, 32), origin, truncate(server, 64), now, expiresAt);
        // The returned record carries the truncated reason but the actor and server names as
        // passed in. Its revocation fields start null.
        return new Punishment(id, publicId, type, targetUuid, targetName, targetIp, truncate(reason, 255),
                reasonId, actorUuid, actorName, origin, server, now, expiresAt, null, null, null);
    }

    private String uniquePublicId() {
        // Tries up to ten random six-character codes and checks each one with a COUNT query. If
        // all ten are taken, it throws IllegalStateException and no row is inserted.
        for (int i = 0; i < 10; i++) {
            String candidate = ShortId.next(6);
            if (sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE public_id = ?", candidate) == 0) {
                return candidate;
            }
        }
        throw new IllegalStateException("Could not generate a unique punishment id");
    }

    /** The most recent active (not revoked, not expired) punishment of the type. */
    Punishment findActive(PunishmentType type, UUID targetUuid, long now) {
        // When several active rows match, ordering by created_at descending returns the newest
        // one.
        return sql.queryFirst("SELECT * FROM " + table + " WHERE type = ? AND target_uuid = ?" + ACTIVE
                        + " ORDER BY created_at DESC LIMIT 1",
                PunishmentRepository::map, type, targetUuid, now);
    }

    /**
     * Matches on target_ip alone, so an IP ban applies no matter which account uses that address.
     */
    Punishment findActiveIpBan(String ip, long now) {
        return sql.queryFirst("SELECT * FROM " + table + " WHERE type = ? AND target_ip = ?" + ACTIVE
                        + " ORDER BY created_at DESC LIMIT 1",
                PunishmentRepository::map, PunishmentType.IPBAN, ip, now);
    }

    Punishment findByPublicId(String publicId) {
        return sql.queryFirst("SELECT * FROM " + table + " WHERE public_id = ?",
                PunishmentRepository::map, publicId);
    }

    List<Punishment> history(UUID targetUuid, PunishmentType type, int offset, int limit) {
        // A null type means every type. Otherwise the enum constant's name is written into the
        // clause.
        String typeClause = type == null ? "" : " AND type = '" + type.name() + "'";
        return sql.query("SELECT * FROM " + table + " WHERE target_uuid = ? AND history_cleared = 0"
                        + typeClause + " ORDER BY created_at DESC LIMIT ? OFFSET ?",
                PunishmentRepository::map, targetUuid, limit, offset);
    }

    long countHistory(UUID targetUuid, PunishmentType type) {
        String typeClause = type == null ? "" : " AND type = '" + type.name() + "'";
        return sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE target_uuid = ?"
                + " AND history_cleared = 0" + typeClause, targetUuid);
    }

    /**
     * Repeats the active condition and also requires history_cleared = 0, so cleared warnings do
     * not count toward escalation.
     */
    long countActiveWarns(UUID targetUuid, long now) {
        return sql.queryLong("SELECT COUNT(*) FROM " + table
                        + " WHERE type = ? AND target_uuid = ? AND history_cleared = 0 AND revoked_at IS NULL"
                        + " AND (expires_at IS NULL OR expires_at > ?)",
                PunishmentType.WARN, targetUuid, now);
    }

    /** Currently active bans (ban and ipban). */
    List<Punishment> activeBans(long now, int offset, int limit) {
        return sql.query("SELECT * FROM " + table + " WHERE type IN (?, ?)" + ACTIVE
                        + " ORDER BY created_at DESC LIMIT ? OFFSET ?",
                PunishmentRepository::map, PunishmentType.BAN, PunishmentType.IPBAN, now, limit, offset);
    }

    long countActiveBans(long now) {
        return sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE type IN (?, ?)" + ACTIVE,
                PunishmentType.BAN, PunishmentType.IPBAN, now);
    }

    /**
     * The revoked_at IS NULL guard lets a punishment be revoked only once. A second call updates
     * no rows and returns false.
     */
    boolean revoke(String id, UUID byUuid, String byName, String reason, long now) {
        return sql.update("UPDATE " + table + " SET revoked_at = ?, revoked_by_uuid = ?,"
                        + " revoked_by_name = ?, revoke_reason = ? WHERE id = ? AND revoked_at IS NULL",
                now, byUuid, truncate(byName, 32), truncate(reason, 255), id) > 0;
    }

    /** Marks all history of a player as cleared. Returns the number of cleared records. */
    int clearHistory(UUID targetUuid) {
        // Only rows not yet cleared are updated, so calling it again right away returns 0.
        return sql.update("UPDATE " + table + " SET history_cleared = 1 WHERE target_uuid = ?"
                + " AND history_cleared = 0", targetUuid);
    }

    /**
     * The type is read back through PunishmentType.parse. revoked_by_uuid is written by revoke but
     * not read here.
     */
    private static Punishment map(ResultSet rs) throws SQLException {
        return new Punishment(
                rs.getString("id"),
                rs.getString("public_id"),
                PunishmentType.parse(rs.getString("type")),
                Sql.getUuid(rs, "target_uuid"),
                rs.getString("target_name"),
                rs.getString("target_ip"),
                rs.getString("reason"),
                rs.getString("reason_id"),
                Sql.getUuid(rs, "actor_uuid"),
                rs.getString("actor_name"),
                rs.getString("origin"),
                rs.getString("server"),
                rs.getLong("created_at"),
                Sql.getNullableLong(rs, "expires_at"),
                Sql.getNullableLong(rs, "revoked_at"),
                rs.getString("revoked_by_name"),
                rs.getString("revoke_reason"));
    }

    /**
     * Null passes through unchanged. A 300-character reason with max 255 keeps its first 255
     * characters.
     */
    private static String truncate(String value, int max) {
        return value != null && value.length() > max ? value.substring(0, max) : value;
    }
}
