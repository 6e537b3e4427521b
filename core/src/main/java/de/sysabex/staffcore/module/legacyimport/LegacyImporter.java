/*
 * Copies players, IP history, punishments and reports from a legacy source database into the
 * target tables, using one source and one target connection. resolveTables first maps each import
 * name to the real source table, keeping Spigot tables under an "rs_" key. Players are imported
 * before anything else because they fill the names and lastIps maps that later steps use for
 * display names, actor names and IP-ban addresses. Each table is streamed by forEachRow, which
 * hands row maps to a handler and commits after every BATCH written rows. Handlers check and
 * record the legacy_import table per row, and count inserts in counts, which run returns.
 */
package de.sysabex.staffcore.module.legacyimport;

import de.sysabex.staffcore.core.storage.Database;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.ShortId;
import de.sysabex.staffcore.core.util.Ulid;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Imports the StaffCore 3.x tables and the Spigot-prefixed tables of a source database into the
 * target tables. Rows are committed in batches; every imported row is recorded in
 * {@code legacy_import}, which is what makes a re-run skip it.
 */
final class LegacyImporter {

    /**
     * Import names of the 3.x tables; each is looked up as sourcePrefix plus the name and, if
     * found, stored under the bare name in sourceTables.
     */
    static final String[] TABLES = {
            "playerdb", "sessionsdb", "punishmentsdb", "bansdb", "mutesdb", "ipbansdb", "warnsdb", "reportsdb"
    };

    /**
     * Looked up as spigotPrefix plus the name and stored under RS plus the name, so "playerdb"
     * from both sets gets two separate keys.
     */
    static final String[] SPIGOT_TABLES = {
            "playerdb", "banhistory", "bansdb", "mutesdb", "ipbans", "warnsdb", "reportsdb"
    };

    /** Key prefix of the Spigot tables in {@link #sourceTables}. */
    private static final String RS = "rs_";

    /**
     * Written as reporter_uuid, together with the name "Console", for reports whose reporter cell
     * does not parse as a UUID.
     */
    static final UUID CONSOLE_UUID = new UUID(0, 0);

    /**
     * Serves both as the JDBC fetch size and as the commit interval in forEachRow: 1,200 written
     * rows commit after rows 500 and 1,000, then once more at the end of the table.
     */
    private static final int BATCH = 500;

    private final Database source;
    private final Sql target;

    /** Table prefix of the StaffCore 3.x source tables. */
    private final String sourcePrefix;
    private final String spigotPrefix;

    /** Import table name to real name in the source database; only tables that exist. */
    private final Map<String, String> sourceTables = new HashMap<>();

    // Filled while importing players, used for display names and IP-ban addresses.
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Both maps are filled before the already-imported check in importPlayers, so a re-run still
     * has names and IPs for the later steps. A UUID found in both player tables keeps the value
     * from rs_playerdb, which runs later.
     */
    private final Map<UUID, String> lastIps = new HashMap<>();

    /**
     * Insertion-ordered, so keys appear in the order of their first increment; run returns this
     * same map object.
     */
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    LegacyImporter(Database source, Sql target, String sourcePrefix, String spigotPrefix) {
        this.source = source;
        this.target = target;
        this.sourcePrefix = sourcePrefix;
        this.spigotPrefix = spigotPrefix;
    }

    /** Row counts of the found source tables, read without writing anything. */
    Map<String, Long> check() throws SQLException {
        Map<String, Long> result = new LinkedHashMap<>();
        // resolveTables refills sourceTables from this connection, so check sees the same tables
        // that run would use. Results are keyed by the real table name, not the import name.
        try (Connection connection = source.connection()) {
            resolveTables(connection);
            for (String actual : sourceTables.values()) {
                result.put(actual, Sql.query(connection, "SELECT COUNT(*) FROM " + actual, rs -> rs.getLong(1)).get(0));
            }
        }
        return result;
    }

    /** Runs the whole import. Throws and rolls back the uncommitted part on the first failure. */
    Map<String, Integer> run() throws SQLException {
        // Cleared so that the returned totals cover only the rows inserted by this run.
        counts.clear();

        try (Connection src = source.connection(); Connection dst = target.database().connection()) {
            resolveTables(src);

            // Fails before any write when neither prefix matched a single table.
            if (sourceTables.isEmpty()) {
                throw new SQLException("No StaffCore 3.x tables with prefix '" + sourcePrefix + "' or '" + spigotPrefix + "' found");
            }

            // With auto-commit off, the commit calls in forEachRow set the batch boundaries. A
            // rollback then undoes only the rows since the last commit; earlier batches stay, and
            // their legacy_import entries make a re-run skip them.
            dst.setAutoCommit(false);
            try {
                // Must run first: names and lastIps feed target_name, actor names and the IP
                // fallback for IP bans.
                importPlayers(src, dst);
                importSessions(src, dst);

                // Read before the punishment table because its IPBAN rows take their address from
                // this UUID-to-IP map.
                Map<String, String> ipBans = ipBansByUuid(src);
                // The returned flag decides below whether warnsdb is read, so warnings come from
                // one source table only.
                boolean warnsInHistory = importPunishments(src, dst, ipBans);

                importActive(src, dst, "bansdb", "BAN", "BAN_ID", "BANNED_UUID", "BAN_END");
                importActive(src, dst, "mutesdb", "MUTE", "MUTE_ID", "MUTED_UUID", "MUTE_END");
                // No id column is passed, so these IP bans get a generated public id.
                importActive(src, dst, "ipbansdb", "IPBAN", null, "BANNED_UUID", "BAN_END");

                if (!warnsInHistory) {
                    importWarns(src, dst);
                }

                importReports(src, dst, "reportsdb", "UUID", "CREATED_AT", "UPDATED_AT");

                // Runs after the 3.x import, so activeId reuses active bans and mutes already
                // created from the 3.x tables instead of adding a second copy.
                runSpigot(src, dst);

                dst.commit();
            } catch (SQLException | RuntimeException ex) {
                dst.rollback();
                throw ex;
            } finally {
                // Restored in finally so the connection leaves in auto-commit mode even after a
                // failure.
                dst.setAutoCommit(true);
            }
        }

        return counts;
    }

    // ---- Players ---------------------------------------------------------------------------

    private void importPlayers(Connection src, Connection dst) throws SQLException {
        // The 3.x player table keeps its last login in LAST_LOGIN; the Spigot one uses
        // LAST_ONLINE.
        importPlayers(src, dst, "playerdb", "LAST_LOGIN");
    }

    private void importPlayers(Connection src, Connection dst, String table, String lastColumn) throws SQLException {
        if (!has(table)) {
            return;
        }

        // Checked once per table rather than once per row.
        boolean protectionTable = targetTableExists(dst, "protected_players");

        forEachRow(src, table, dst, row -> {
            UUID uuid = LegacyValues.toUuid(row.get("UUID"));
            if (uuid == null) {
                // Rows without a usable UUID are not marked, so they are read again on every run.
                return false;
            }

            // The fallback name is the first 8 characters of the UUID, e.g. "1b4e28ba".
            String name = LegacyValues.text(row.get("PLAYERNAME"), uuid.toString().substring(0, 8), 16);
            String ip = LegacyValues.toIp(row.get("LAST_KNOWN_IP"));

            names.put(uuid, name);
            if (ip != null) {
                lastIps.put(uuid, ip);
            }

            if (alreadyImported(dst, table, row)) {
                return false;
            }

            // Example: FIRST_LOGIN 2000 and last 1000 give firstSeen 2000 and lastSeen 2000. With
            // FIRST_LOGIN missing and last 1000, both become 1000. lastSeen never precedes
            // firstSeen.
            long now = System.currentTimeMillis();
            Long first = LegacyValues.toMillis(row.get("FIRST_LOGIN"));
            Long last = LegacyValues.toMillis(row.get(lastColumn));
            long firstSeen = first != null ? first : (last != null ? last : now);
            long lastSeen = last != null ? Math.max(last, firstSeen) : firstSeen;

            // A player already in the target is neither inserted nor counted, but its IP and
            // protection flag are still merged below.
            if (count(dst, "SELECT COUNT(*) FROM " + t("players") + " WHERE uuid = ?", uuid) == 0L) {
                Sql.update(dst,
                        "INSERT INTO " + t("players") + " (uuid, name, name_lower, first_seen, last_seen, last_ip) VALUES (?, ?, ?, ?, ?, ?)",
                        uuid, name, name.toLowerCase(Locale.ROOT), firstSeen, lastSeen, ip);
                increment("players");
            }

            if (ip != null) {
                addIp(dst, uuid, ip, firstSeen, lastSeen);
            }

            // Requires the target table to exist, the legacy flag to be true, and the UUID not to
            // be protected already.
            if (protectionTable && LegacyValues.toBoolean(row.get("PROTECTED"))
                    && count(dst, "SELECT COUNT(*) FROM " + t("protected_players") + " WHERE uuid = ?", uuid) == 0L) {
                Sql.update(dst,
                        "INSERT INTO " + t("protected_players") + " (uuid, name, added_by, added_at) VALUES (?, ?, ?, ?)",
                        uuid, name, "StaffCore 3 import", now);
                increment("protected");
            }

            // The player UUID is recorded as the target id.
            markImported(dst, table, row, uuid.toString());
            return true;
        });
    }

    private void importSessions(Connection src, Connection dst) throws SQLException {
        if (!has("sessionsdb")) {
            return;
        }

        // Session rows are not recorded in legacy_import. A re-run relies on addIp widening
        // existing pairs, and only new pairs count toward the batch.
        forEachRow(src, "sessionsdb", dst, row -> {
            UUID uuid = LegacyValues.toUuid(row.get("UUID"));
            String ip = LegacyValues.toIp(row.get("IP_ADDRESS"));
            if (uuid == null || ip == null) {
                return false;
            }

            Long start = LegacyValues.toMillis(row.get("SESSION_START"));
            Long end = LegacyValues.toMillis(row.get("SESSION_END"));
            // A missing start falls back to now. A missing end collapses the range to its start,
            // and an earlier end is raised to it.
            long first = start != null ? start : System.currentTimeMillis();
            return addIp(dst, uuid, ip, first, end != null ? Math.max(end, first) : first);
        });
    }

    /** Inserts {@code uuid + ip}, or widens the range of an existing pair. Never a duplicate. */
    private boolean addIp(Connection dst, UUID uuid, String ip, long firstSeen, long lastSeen) throws SQLException {
        // An existing pair is widened only: stored 100–200 with new 50–150 becomes 50–200. This
        // returns false, so it does not count as a written row.
        if (count(dst, "SELECT COUNT(*) FROM " + t("player_ips") + " WHERE uuid = ? AND ip = ?", uuid, ip) > 0L) {
            Sql.update(dst,
                    "UPDATE " + t("player_ips")
                            + " SET first_seen = CASE WHEN first_seen > ? THEN ? ELSE first_seen END,"
                            + " last_seen = CASE WHEN last_seen < ? THEN ? ELSE last_seen END WHERE uuid = ? AND ip = ?",
                    firstSeen, firstSeen, lastSeen, lastSeen, uuid, ip);
            return false;
        }

        Sql.update(dst, "INSERT INTO " + t("player_ips") + " (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)",
                uuid, ip, firstSeen, lastSeen);
        increment("ip_addresses");
        return true;
    }

    // ---- Punishments -----------------------------------------------------------------------

    private Map<String, String> ipBansByUuid(Connection src) throws SQLException {
        // Keyed by the UUID's string form. A UUID with several rows keeps the IP of the last one
        // read.
        Map<String, String> result = new HashMap<>();
        if (!has("ipbansdb")) {
            return result;
        }

        for (Object[] row : Sql.query(src, "SELECT BANNED_UUID, IP_ADDRESS FROM " + sourceTables.get("ipbansdb"),
                rs -> new Object[] {rs.getObject(1), rs.getObject(2)})) {
            UUID uuid = LegacyValues.toUuid(row[0]);
            String ip = LegacyValues.toIp(row[1]);
            if (uuid != null && ip != null) {
                result.put(uuid.toString(), ip);
            }
        }
        return result;
    }

    /** Imports the shared punishment table. Returns whether it contained warnings. */
    private boolean importPunishments(Connection src, Connection dst, Map<String, String> ipBans) throws SQLException {
        if (!has("punishmentsdb")) {
            return false;
        }

        // A one-element array, because the lambda cannot assign a local variable.
        final boolean[] warns = {false};

        forEachRow(src, "punishmentsdb", dst, row -> {
            String type = LegacyValues.text(row.get("TYPE"), "", 16).toUpperCase(Locale.ROOT);
            // Set before the type filter and the already-imported check, so a re-run still reports
            // the warnings and skips warnsdb again.
            if (type.equals("WARN")) {
                warns[0] = true;
            }

            // Rows of any other type are skipped.
            if (!(type.equals("BAN") || type.equals("IPBAN") || type.equals("MUTE") || type.equals("WARN") || type.equals("KICK"))) {
                return false;
            }
            if (alreadyImported(dst, "punishmentsdb", row)) {
                return false;
            }

            // May be null; the punishment is then inserted without a target UUID or name.
            UUID uuid = LegacyValues.toUuid(row.get("UUID"));
            long created = orNow(LegacyValues.toMillis(row.get("BAN_START")));
            // BAN_END is read as a raw number, and expiry decides between seconds and millis.
            Long expires = expiry(type, created, LegacyValues.toLong(row.get("BAN_END")));

            String ip = null;
            if (type.equals("IPBAN") && uuid != null) {
                // Prefers the address from ipbansdb, else the player's last known IP. It may stay
                // null.
                ip = ipBans.containsKey(uuid.toString()) ? ipBans.get(uuid.toString()) : lastIps.get(uuid);
            }

            // PUNISH_ID is used when present and non-null; otherwise MUTE_ID.
            Object legacyId = row.containsKey("PUNISH_ID") && row.get("PUNISH_ID") != null ? row.get("PUNISH_ID") : row.get("MUTE_ID");
            String id = insertPunishment(dst, type, uuid, ip, row.get("REASON"), row.get("TEAM_UUID"),
                    created, expires, row.get("SUB_SERVER"), legacyId);

            // The revoke time falls back to the creation time, and the revoking staff member is
            // resolved like any actor.
            if (LegacyValues.toBoolean(row.get("UNBANNED"))) {
                Long revokedAt = LegacyValues.toMillis(row.get("UNBAN_TIME"));
                Actor by = actor(row.get("UNBAN_STAFF"));
                Sql.update(dst,
                        "UPDATE " + t("punishments")
                                + " SET revoked_at = ?, revoked_by_uuid = ?, revoked_by_name = ?, revoke_reason = ? WHERE id = ?",
                        revokedAt != null ? revokedAt : created, by.uuid, by.name,
                        LegacyValues.text(row.get("UNBAN_REASON"), "-", 255), id);
            }

            markImported(dst, "punishmentsdb", row, id);
            increment("punishments");
            return true;
        });

        return warns[0];
    }

    /** Imports a table whose every row is currently active: it becomes an active punishment. */
    private void importActive(Connection src, Connection dst, String table, String type, String idColumn,
                              String uuidColumn, String endColumn) throws SQLException {
        if (!has(table)) {
            return;
        }

        forEachRow(src, table, dst, row -> {
            if (alreadyImported(dst, table, row)) {
                return false;
            }

            // The current time serves as both the creation time and the base for the expiry.
            long now = System.currentTimeMillis();
            UUID uuid = LegacyValues.toUuid(row.get(uuidColumn));
            String ip = type.equals("IPBAN") ? LegacyValues.toIp(row.get("IP_ADDRESS")) : null;
            Long end = LegacyValues.toLong(row.get(endColumn));
            // Example: a BAN with BAN_END 0 gives a null expiry, that is, a permanent ban.
            Long expires = expiry(type, now, end);

            // Reuses an active punishment of this type for the same target instead of adding another.
            String existing = activeId(dst, type, uuid, ip, now);
            // A punishment is inserted only when there is no active one, it has not already
            // expired, and it has a UUID or IP target. A row whose end lies in the past inserts
            // nothing, and existing stays null.
            if (existing == null && (expires == null || expires > now) && (uuid != null || ip != null)) {
                existing = insertPunishment(dst, type, uuid, ip, row.get("REASON"), row.get("TEAM_UUID"),
                        now, expires, null, idColumn == null ? null : row.get(idColumn));
                increment("active_punishments");
            }

            // Marked even when nothing was linked (target id null), so expired rows are not
            // checked again on the next run.
            markImported(dst, table, row, existing);
            // The row counts as written once it is linked to a punishment.
            return existing != null;
        });
    }

    private void importWarns(Connection src, Connection dst) throws SQLException {
        importWarns(src, dst, "warnsdb", "WARNED_UUID");
    }

    /**
     * The 3.x table names the target column WARNED_UUID; the Spigot table names it UUID.
     */
    private void importWarns(Connection src, Connection dst, String table, String uuidColumn) throws SQLException {
        if (!has(table)) {
            return;
        }

        forEachRow(src, table, dst, row -> {
            UUID uuid = LegacyValues.toUuid(row.get(uuidColumn));
            if (uuid == null || alreadyImported(dst, table, row)) {
                return false;
            }

            // Warnings never expire. The time falls back to now when WARNED_AT is missing.
            String id = insertPunishment(dst, "WARN", uuid, null, row.get("REASON"), row.get("TEAM_UUID"),
                    orNow(LegacyValues.toMillis(row.get("WARNED_AT"))), null, row.get("SUB_SERVER"), null);
            markImported(dst, table, row, id);
            increment("punishments");
            return true;
        });
    }

    private String insertPunishment(Connection dst, String type, UUID uuid, String ip, Object reason, Object staff,
                                    long created, Long expires, Object server, Object legacyId) throws SQLException {
        // Every inserted punishment gets a fresh Ulid as its internal id, separate from the public
        // id.
        String id = Ulid.next();
        Actor actor = actor(staff);
        // A missing server falls back to "legacy", and "Offline" in any case is mapped to "legacy"
        // as well.
        String serverName = LegacyValues.text(server, "legacy", 64);
        if (serverName.equalsIgnoreCase("Offline")) {
            serverName = "legacy";
        }

        // target_name comes only from the names map and is null for players that were not
        // imported. origin is fixed to IMPORT, reason_id to NULL and history_cleared to 0.
        Sql.update(dst,
                "INSERT INTO " + t("punishments")
                        + " (id, public_id, type, target_uuid, target_name, target_ip, reason, reason_id, actor_uuid,"
                        + " actor_name, origin, server, created_at, expires_at, history_cleared) VALUES (?, ?, ?, ?, ?, ?, ?, NULL, ?, ?, 'IMPORT', ?, ?, ?, 0)",
                id, publicId(dst, "punishments", legacyId), type, uuid, uuid == null ? null : names.get(uuid), ip,
                LegacyValues.text(reason, "-", 255), actor.uuid, actor.name, serverName, created, expires);

        return id;
    }

    private String activeId(Connection dst, String type, UUID uuid, String ip, long now) throws SQLException {
        // IP bans are matched by address, all other types by player UUID. With no value to match,
        // the lookup is skipped and null is returned.
        String column = type.equals("IPBAN") ? "target_ip" : "target_uuid";
        Object value = type.equals("IPBAN") ? ip : uuid;
        if (value == null) {
            return null;
        }

        // Only unrevoked rows that have no expiry or expire after now count; of several matches,
        // the first returned is used.
        List<String> ids = Sql.query(dst,
                "SELECT id FROM " + t("punishments") + " WHERE type = ? AND " + column + " = ? AND revoked_at IS NULL"
                        + " AND (expires_at IS NULL OR expires_at > ?)",
                rs -> rs.getString(1), type, value, now);
        return ids.isEmpty() ? null : ids.get(0);
    }

    // ---- Reports ---------------------------------------------------------------------------

    private void importReports(Connection src, Connection dst, String table, String targetColumn, String createdColumn, String updatedColumn)
            throws SQLException {
        // Skipped when the target has no report table.
        if (!has(table) || !targetTableExists(dst, "reports")) {
            return;
        }

        forEachRow(src, table, dst, row -> {
            // Reports without a target UUID are skipped and not marked.
            UUID target = LegacyValues.toUuid(row.get(targetColumn));
            if (target == null || alreadyImported(dst, table, row)) {
                return false;
            }

            UUID reporter = LegacyValues.toUuid(row.get("REPORTER_UUID"));
            Object staff = row.get("TEAM_UUID");
            // No handler is stored when the staff cell is null, blank, or the text "null".
            Actor handler = staff == null || "null".equalsIgnoreCase(staff.toString().trim()) || staff.toString().trim().isEmpty()
                    ? null : actor(staff);
            String status = reportStatus(LegacyValues.toLong(row.get("STATUS")));
            long created = orNow(LegacyValues.toMillis(row.get(createdColumn)));
            Long updated = LegacyValues.toMillis(row.get(updatedColumn));
            // updated_at is never earlier than created_at.
            long updatedAt = updated != null ? Math.max(updated, created) : created;
            // Only ACCEPTED and DENIED reports get closed_at, set to updatedAt.
            boolean closed = status.equals("ACCEPTED") || status.equals("DENIED");

            String id = Ulid.next();
            // No legacy id is passed for reports, so their public id is always generated. Names
            // fall back to the first 8 UUID characters through nameOf.
            Sql.update(dst,
                    "INSERT INTO " + t("reports")
                            + " (id, public_id, reporter_uuid, reporter_name, target_uuid, target_name, reason, status,"
                            + " handler_uuid, handler_name, note, server, created_at, updated_at, closed_at)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, 'legacy', ?, ?, ?)",
                    id, publicId(dst, "reports", null),
                    reporter != null ? reporter : CONSOLE_UUID,
                    reporter != null ? nameOf(reporter) : "Console",
                    target, nameOf(target), LegacyValues.text(row.get("REASON"), "-", 255), status,
                    handler == null ? null : handler.uuid, handler == null ? null : handler.name,
                    created, updatedAt, closed ? updatedAt : null);

            markImported(dst, table, row, id);
            increment("reports");
            return true;
        });
    }

    // ---- Spigot tables ---------------------------------------------------------------------

    private void runSpigot(Connection src, Connection dst) throws SQLException {
        // Spigot players are merged after the 3.x players. Rows already in the target only add IPs
        // and protection.
        importPlayers(src, dst, "rs_playerdb", "LAST_ONLINE");

        // Built before the history import, which checks each ban against this set.
        Set<String> activeBans = activeSpigotBans(src);
        importSpigotBanHistory(src, dst, activeBans);

        // Spigot tables pass no id column, so their public ids are generated.
        importActive(src, dst, "rs_bansdb", "BAN", null, "BANNED_UUID", "BAN_END");
        importActive(src, dst, "rs_mutesdb", "MUTE", null, "MUTED_UUID", "MUTE_END");

        importSpigotIpBans(src, dst);

        importWarns(src, dst, "rs_warnsdb", "UUID");
        // Both the created and updated times read REG_DATE_EPOCH, the column that forEachRow adds
        // for this table.
        importReports(src, dst, "rs_reportsdb", "REPORTED_UUID", "REG_DATE_EPOCH", "REG_DATE_EPOCH");
    }

    private Set<String> activeSpigotBans(Connection src) throws SQLException {
        Set<String> result = new HashSet<>();
        if (!has("rs_bansdb")) {
            return result;
        }

        for (Object[] row : Sql.query(src, "SELECT BANNED_UUID, BAN_END FROM " + sourceTables.get("rs_bansdb"),
                rs -> new Object[] {rs.getObject(1), rs.getObject(2)})) {
            UUID uuid = LegacyValues.toUuid(row[0]);
            if (uuid != null) {
                // The key is the UUID plus the raw end value, e.g. "…|1700000000", or "…|null" for
                // a missing end. importSpigotBanHistory builds the same key from its own BAN_END.
                result.add(uuid + "|" + LegacyValues.toLong(row[1]));
            }
        }
        return result;
    }

    private void importSpigotBanHistory(Connection src, Connection dst, Set<String> activeBans) throws SQLException {
        String table = "rs_banhistory";
        if (!has(table)) {
            return;
        }

        forEachRow(src, table, dst, row -> {
            UUID uuid = LegacyValues.toUuid(row.get("BANNED_UUID"));
            if (uuid == null || alreadyImported(dst, table, row)) {
                return false;
            }

            long now = System.currentTimeMillis();
            long created = orNow(LegacyValues.toMillis(row.get("BAN_START")));
            Long end = LegacyValues.toLong(row.get("BAN_END"));
            // The raw end is kept separately because the activeBans key uses it, not the converted
            // expiry.
            Long expires = expiry("BAN", created, end);

            String id = insertPunishment(dst, "BAN", uuid, null, row.get("REASON"), row.get("TEAM_UUID"),
                    created, expires, null, null);

            // A still running ban without a matching row in bansdb counts as lifted.
            boolean running = expires == null || expires > now;
            if (running && !activeBans.contains(uuid + "|" + end)) {
                // Marked revoked at its creation time, with a staff name and no staff UUID.
                Sql.update(dst, "UPDATE " + t("punishments") + " SET revoked_at = ?, revoked_by_name = ?, revoke_reason = ? WHERE id = ?",
                        created, "StaffCore 3", "Unbanned in StaffCore 3", id);
            }

            markImported(dst, table, row, id);
            increment("punishments");
            return true;
        });
    }

    private void importSpigotIpBans(Connection src, Connection dst) throws SQLException {
        String table = "rs_ipbans";
        if (!has(table)) {
            return;
        }

        // A reverse lookup by lower-cased name. If two players share a name, one of them wins,
        // depending on HashMap iteration order.
        Map<String, UUID> byName = new HashMap<>();
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            byName.put(entry.getValue().toLowerCase(Locale.ROOT), entry.getKey());
        }

        forEachRow(src, table, dst, row -> {
            String ip = LegacyValues.toIp(row.get("IP_ADDRESS"));
            if (ip == null || alreadyImported(dst, table, row)) {
                return false;
            }

            long now = System.currentTimeMillis();
            Long expires = expiry("IPBAN", now, LegacyValues.toLong(row.get("END")));
            String name = LegacyValues.text(row.get("PLAYERNAME"), "", 16).toLowerCase(Locale.ROOT);

            // Matched by address only, so an active IP ban from ipbansdb is reused.
            String existing = activeId(dst, "IPBAN", null, ip, now);
            if (existing == null && (expires == null || expires > now)) {
                // The target UUID comes from the name lookup and may be null. No reason or staff
                // cell is passed.
                existing = insertPunishment(dst, "IPBAN", byName.get(name), ip, null, null, now, expires, null, null);
                increment("active_punishments");
            }

            markImported(dst, table, row, existing);
            // As in importActive, only a linked row counts as written.
            return existing != null;
        });
    }

    // ---- Helpers ---------------------------------------------------------------------------

    static String reportStatus(Long legacy) {
        // Example: -1 maps to DENIED, 1 to CLAIMED, 2 to ACCEPTED, and null, 0 or any other value
        // to OPEN.
        if (legacy == null) {
            return "OPEN";
        }
        switch (legacy.intValue()) {
            case -1:
                return "DENIED";
            case 1:
                return "CLAIMED";
            case 2:
                return "ACCEPTED";
            default:
                return "OPEN";
        }
    }

    /** Expiry in millis: kicks expire at creation, warnings and missing or non-positive ends never. */
    static Long expiry(String type, long created, Long end) {
        // Kicks expire at creation regardless of the end value.
        if (type.equals("KICK")) {
            return created;
        }
        if (type.equals("WARN") || end == null || end <= 0) {
            return null;
        }
        // Values below 10^11 are taken as seconds, larger ones as millis.
        return end < LegacyValues.SECONDS_LIMIT ? end * 1000L : end;
    }

    /**
     * Fallback timestamp for rows without a time; it is taken per call, so rows in one batch get
     * slightly different values.
     */
    private static long orNow(Long value) {
        return value != null ? value : System.currentTimeMillis();
    }

    /**
     * A staff cell holding a UUID gets that UUID and its known name. Anything else becomes a
     * name-only actor with a null UUID and "Console" as the fallback.
     */
    private Actor actor(Object staff) {
        UUID uuid = LegacyValues.toUuid(staff);
        if (uuid != null) {
            return new Actor(uuid, nameOf(uuid));
        }
        return new Actor(null, LegacyValues.text(staff, "Console", 32));
    }

    private String nameOf(UUID uuid) {
        String name = names.get(uuid);
        // Unknown UUIDs are shown by their first 8 characters.
        return name != null ? name : uuid.toString().substring(0, 8);
    }

    /** The old id when it is free, a fresh short id otherwise. */
    private String publicId(Connection dst, String table, Object legacy) throws SQLException {
        // Keeps the legacy id when it converts and is free in the target table. Otherwise it tries
        // up to 10 random 6-character ShortIds; if all 10 are taken, the thrown SQLException
        // aborts and rolls back the run.
        String candidate = LegacyValues.toPublicId(legacy);
        if (candidate != null && count(dst, "SELECT COUNT(*) FROM " + t(table) + " WHERE public_id = ?", candidate) == 0L) {
            return candidate;
        }
        for (int attempt = 0; attempt < 10; attempt++) {
            String generated = ShortId.next(6);
            if (count(dst, "SELECT COUNT(*) FROM " + t(table) + " WHERE public_id = ?", generated) == 0L) {
                return generated;
            }
        }
        throw new SQLException("Could not generate a unique id");
    }

    private boolean alreadyImported(Connection dst, String table, Map<String, Object> row) throws SQLException {
        // The key is the import name (e.g. "rs_bansdb") plus the ID cell as text; a missing ID
        // becomes the text "null".
        return count(dst, "SELECT COUNT(*) FROM " + t("legacy_import") + " WHERE source_table = ? AND source_id = ?",
                table, String.valueOf(row.get("ID"))) > 0L;
    }

    private void markImported(Connection dst, String table, Map<String, Object> row, String targetId) throws SQLException {
        // targetId can be null for rows from importActive and importSpigotIpBans that linked no
        // punishment.
        Sql.update(dst, "INSERT INTO " + t("legacy_import") + " (source_table, source_id, target_id, imported_at) VALUES (?, ?, ?, ?)",
                table, String.valueOf(row.get("ID")), targetId, System.currentTimeMillis());
    }

    private static long count(Connection connection, String sql, Object... params) throws SQLException {
        // Reads the first column of the first row; used only with COUNT(*) queries, which always
        // return one row.
        return Sql.query(connection, sql, rs -> rs.getLong(1), params).get(0);
    }

    private void increment(String key) {
        // A new key starts at 1; later calls add 1.
        counts.merge(key, 1, Integer::sum);
    }

    private boolean has(String table) {
        return sourceTables.containsKey(table);
    }

    private String t(String table) {
        // Maps a logical table name to the target's real table name through Sql.
        return target.table(table);
    }

    private boolean targetTableExists(Connection dst, String table) throws SQLException {
        return findTable(dst, t(table)) != null;
    }

    private void resolveTables(Connection connection) throws SQLException {
        // Cleared first, so tables that have disappeared since an earlier call are not kept. With
        // equal prefixes, one real table is stored under both its plain and its rs_ key.
        sourceTables.clear();
        for (String table : TABLES) {
            String actual = findTable(connection, sourcePrefix + table);
            if (actual != null) {
                sourceTables.put(table, actual);
            }
        }
        for (String table : SPIGOT_TABLES) {
            String actual = findTable(connection, spigotPrefix + table);
            if (actual != null) {
                sourceTables.put(RS + table, actual);
            }
        }
    }

    /** Case-insensitive lookup of a table in the current catalog; returns its real name or null. */
    private static String findTable(Connection connection, String name) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        // Lists every table of the current catalog in any schema and returns the first name that
        // matches case-insensitively.
        try (ResultSet rs = meta.getTables(connection.getCatalog(), null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");
                if (table.equalsIgnoreCase(name)) {
                    return table;
                }
            }
        }
        return null;
    }

    /** Streams a source table and commits after every batch of handled rows. */
    private void forEachRow(Connection src, String table, Connection dst, RowHandler handler) throws SQLException {
        // Spigot reports store a date; it is also read as epoch seconds.
        String extra = table.equals("rs_reportsdb") ? ", UNIX_TIMESTAMP(reg_date) AS REG_DATE_EPOCH" : "";
        // The caller must have checked has(table); the real name comes from sourceTables.
        try (PreparedStatement statement = src.prepareStatement("SELECT *" + extra + " FROM " + sourceTables.get(table))) {
            statement.setFetchSize(BATCH);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                Set<String> columns = new HashSet<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Labels are upper-cased so that handlers can use row.get("UUID") whatever
                    // case the driver reports.
                    columns.add(meta.getColumnLabel(i).toUpperCase(Locale.ROOT));
                }

                int written = 0;
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        row.put(column, rs.getObject(column));
                    }
                    // Only rows the handler reports as written advance the batch counter, so
                    // skipped rows never trigger a commit.
                    if (handler.handle(row)) {
                        if (++written % BATCH == 0) {
                            dst.commit();
                        }
                    }
                }
            }
        }
        // A final commit per table, so a table with fewer than BATCH written rows is committed
        // too.
        dst.commit();
    }

    /**
     * Returns true when the row wrote something that should count toward the batch; the result is
     * used only for deciding when to commit.
     */
    private interface RowHandler {
        boolean handle(Map<String, Object> row) throws SQLException;
    }

    /**
     * The staff member or player recorded as actor or handler; uuid is null when the legacy cell
     * was not a UUID.
     */
    private static final class Actor {
        private final UUID uuid;
        private final String name;

        private Actor(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }
}
