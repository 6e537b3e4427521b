/*
 * Stores player sightings in two tables: one row per UUID with the latest name, lowercase name,
 * timestamps and IP, and one row per UUID and IP pair. Lookups read these tables through the
 * shared Sql helper and turn rows into records with map. recordLogin writes both tables in one
 * transaction, choosing MySQL upsert syntax or the ON CONFLICT form by dialect. Table names are
 * resolved once through sql.table in the constructor.
 */
package de.sysabex.staffcore.module.players;

import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.storage.SqlDialect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

final class SqlPlayerService implements PlayerService {

    private final Sql sql;
    private final String players;
    private final String ips;

    SqlPlayerService(Sql sql) {
        this.sql = sql;
        this.players = sql.table("players");
        this.ips = sql.table("player_ips");
    }

    @Override
    public Optional<PlayerRecord> find(UUID uniqueId) {
        return Optional.ofNullable(sql.queryFirst(
                "SELECT * FROM " + players + " WHERE uuid = ?", SqlPlayerService::map, uniqueId));
    }

    @Override
    public Optional<PlayerRecord> findByName(String name) {
        // Names are matched on the stored lowercase column. If several UUIDs have used the same
        // name, ORDER BY last_seen DESC with LIMIT 1 picks the one seen most recently.
        return Optional.ofNullable(sql.queryFirst(
                "SELECT * FROM " + players + " WHERE name_lower = ? ORDER BY last_seen DESC LIMIT 1",
                SqlPlayerService::map, name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public List<String> ipHistory(UUID uniqueId) {
        return sql.query("SELECT ip FROM " + ips + " WHERE uuid = ? ORDER BY last_seen DESC",
                rs -> rs.getString(1), uniqueId);
    }

    @Override
    public List<PlayerRecord> alts(UUID uniqueId) {
        // Self-join on the IP table: a holds the target's IPs, and b is every other UUID seen on
        // one of them. DISTINCT collapses an account that shares several IPs into one row; for
        // example, two shared IPs give two join rows but one result.
        return sql.query("SELECT DISTINCT p.* FROM " + ips + " a"
                + " JOIN " + ips + " b ON a.ip = b.ip AND b.uuid <> a.uuid"
                + " JOIN " + players + " p ON p.uuid = b.uuid"
                + " WHERE a.uuid = ? ORDER BY p.last_seen DESC", SqlPlayerService::map, uniqueId);
    }

    @Override
    public List<PlayerRecord> byIp(String ip) {
        return sql.query("SELECT p.* FROM " + ips + " i JOIN " + players + " p ON p.uuid = i.uuid"
                + " WHERE i.ip = ? ORDER BY p.last_seen DESC", SqlPlayerService::map, ip);
    }

    @Override
    public void recordLogin(UUID uniqueId, String name, String ip) {
        long now = System.currentTimeMillis();
        // Any dialect other than MYSQL gets the ON CONFLICT syntax.
        boolean mysql = sql.dialect() == SqlDialect.MYSQL;

        // On conflict, name, name_lower, last_seen and last_ip are overwritten, while first_seen
        // keeps the value from the first insert.
        String upsertPlayer = "INSERT INTO " + players
                + " (uuid, name, name_lower, first_seen, last_seen, last_ip) VALUES (?, ?, ?, ?, ?, ?) "
                + (mysql
                ? "ON DUPLICATE KEY UPDATE name = VALUES(name), name_lower = VALUES(name_lower), last_seen = VALUES(last_seen), last_ip = VALUES(last_ip)"
                : "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, name_lower = excluded.name_lower, last_seen = excluded.last_seen, last_ip = excluded.last_ip");
        String upsertIp = "INSERT INTO " + ips + " (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?) "
                + (mysql
                ? "ON DUPLICATE KEY UPDATE last_seen = VALUES(last_seen)"
                : "ON CONFLICT(uuid, ip) DO UPDATE SET last_seen = excluded.last_seen");

        // Both upserts run on the same connection inside one sql.transaction call.
        sql.transaction(conn -> {
            Sql.update(conn, upsertPlayer, uniqueId, name, name.toLowerCase(Locale.ROOT), now, now, ip);
            // A null IP or the literal "unknown" still updates the player row but adds no IP
            // history, so such logins never link accounts in alts.
            if (ip != null && !"unknown".equals(ip)) {
                Sql.update(conn, upsertIp, uniqueId, ip, now, now);
            }
            return null;
        });
    }

    @Override
    public void recordQuit(UUID uniqueId) {
        sql.update("UPDATE " + players + " SET last_seen = ? WHERE uuid = ?", System.currentTimeMillis(), uniqueId);
    }

    /**
     * Columns are read by name, so the column order of SELECT p.* does not matter. The uuid column
     * must hold the standard string form for UUID.fromString to parse it.
     */
    private static PlayerRecord map(ResultSet rs) throws SQLException {
        return new PlayerRecord(UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                rs.getLong("first_seen"), rs.getLong("last_seen"), rs.getString("last_ip"));
    }
}
