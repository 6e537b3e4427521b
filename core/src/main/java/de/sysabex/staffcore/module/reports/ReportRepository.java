/*
 * Stores and queries reports in the table named by sql.table("reports"). insert assigns an
 * internal ULID and a six-character public id checked against existing rows, and truncates the
 * reason. Queries treat OPEN and CLAIMED together as unresolved, listed oldest first. transition
 * changes status only when the current status is in an allowed set, so concurrent handlers cannot
 * both move the same report. map turns a result row back into a Report.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.ShortId;
import de.sysabex.staffcore.core.util.Ulid;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

final class ReportRepository {

    private final Sql sql;
    private final String table;

    ReportRepository(Sql sql) {
        this.sql = sql;
        // The table name is resolved once here and concatenated into every statement below.
        this.table = sql.table("reports");
    }

    Report insert(UUID reporterUuid, String reporterName, UUID targetUuid, String targetName,
            String reason, String server) {
        // One timestamp serves as both created_at and updated_at for a new row.
        long now = System.currentTimeMillis();
        String id = Ulid.next();
        String publicId = uniquePublicId();
        // The stored reason is capped at 255 characters, e.g. a 300-character reason keeps its
        // first 255. The returned Report carries this truncated text, so callers see what was
        // stored.
        String text = reason.length() > 255 ? reason.substring(0, 255) : reason;
        sql.update("INSERT INTO " + table + " (id, public_id, reporter_uuid, reporter_name, "
                        + "target_uuid, target_name, reason, status, server, created_at, updated_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, publicId, reporterUuid,
                reporterName, targetUuid, targetName, text, ReportStatus.OPEN, server, now, now);
        // A new report has no handler, note or closed time yet, so those fields start as null.
        return new Report(id, publicId, reporterUuid, reporterName, targetUuid, targetName, text,
                ReportStatus.OPEN, null, null, null, server, now, now, null);
    }

    private String uniquePublicId() {
        // Each attempt draws a fresh six-character id and counts rows using it. After ten taken
        // candidates it throws, which leaves insert before any row is written.
        for (int attempt = 0; attempt < 10; attempt++) {
            String candidate = ShortId.next(6);
            long taken = sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE public_id = ?", candidate);
            if (taken == 0) {
                return candidate;
            }
        }
        throw new IllegalStateException("Could not generate a unique report id");
    }

    Report findByPublicId(String publicId) {
        return sql.queryFirst("SELECT * FROM " + table + " WHERE public_id = ?",
                ReportRepository::map, publicId);
    }

    /**
     * Matches reports from this reporter on this target that are still OPEN or CLAIMED.
     */
    boolean hasOpenReport(UUID reporterUuid, UUID targetUuid) {
        return sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE reporter_uuid = ? "
                + "AND target_uuid = ? AND status IN (?, ?)", reporterUuid, targetUuid,
                ReportStatus.OPEN, ReportStatus.CLAIMED) > 0;
    }

    /**
     * Parameters are passed as limit then offset to match the order of the LIMIT ? OFFSET ?
     * placeholders.
     */
    List<Report> unresolved(int offset, int limit) {
        return sql.query("SELECT * FROM " + table + " WHERE status IN (?, ?) "
                        + "ORDER BY created_at ASC LIMIT ? OFFSET ?",
                ReportRepository::map, ReportStatus.OPEN, ReportStatus.CLAIMED, limit, offset);
    }

    long countUnresolved() {
        return sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE status IN (?, ?)",
                ReportStatus.OPEN, ReportStatus.CLAIMED);
    }

    long countOpen() {
        return sql.queryLong("SELECT COUNT(*) FROM " + table + " WHERE status = ?", ReportStatus.OPEN);
    }

    /**
     * Returns at most the 50 oldest unresolved public ids.
     */
    List<String> unresolvedIds() {
        return sql.query("SELECT public_id FROM " + table + " WHERE status IN (?, ?) "
                        + "ORDER BY created_at ASC LIMIT 50", rs -> rs.getString(1),
                ReportStatus.OPEN, ReportStatus.CLAIMED);
    }

    /** Atomically move a report to a new state if it is currently in one of the allowed states. */
    boolean transition(String id, ReportStatus to, UUID handlerUuid, String handlerName,
            String note, ReportStatus... from) {
        // Parameter slots 0–6 fill the SET and id placeholders, and each allowed source status is
        // appended after them. E.g. from = {OPEN, CLAIMED} builds "?, ?", a nine-slot array and
        // statuses at indexes 7 and 8. If the report is already in another state, no row matches
        // and the method returns false.
        long now = System.currentTimeMillis();
        StringBuilder in = new StringBuilder();
        Object[] params = new Object[7 + from.length];
        params[0] = to;
        params[1] = handlerUuid;
        params[2] = handlerName;
        params[3] = note;
        params[4] = now;
        // closed_at gets the current time only for a closed target state. Any other target clears
        // it to null.
        params[5] = to.isClosed() ? now : null;
        params[6] = id;
        for (int i = 0; i < from.length; i++) {
            in.append(i == 0 ? "?" : ", ?");
            params[7 + i] = from[i];
        }
        return sql.update("UPDATE " + table + " SET status = ?, handler_uuid = ?, "
                + "handler_name = ?, note = ?, updated_at = ?, closed_at = ? "
                + "WHERE id = ? AND status IN (" + in + ")", params) > 0;
    }

    /**
     * Nullable UUID and long columns go through the Sql helpers. Status is rebuilt with valueOf,
     * which throws IllegalArgumentException for a name not in ReportStatus.
     */
    private static Report map(ResultSet rs) throws SQLException {
        return new Report(
                rs.getString("id"),
                rs.getString("public_id"),
                Sql.getUuid(rs, "reporter_uuid"),
                rs.getString("reporter_name"),
                Sql.getUuid(rs, "target_uuid"),
                rs.getString("target_name"),
                rs.getString("reason"),
                ReportStatus.valueOf(rs.getString("status")),
                Sql.getUuid(rs, "handler_uuid"),
                rs.getString("handler_name"),
                rs.getString("note"),
                rs.getString("server"),
                rs.getLong("created_at"),
                rs.getLong("updated_at"),
                Sql.getNullableLong(rs, "closed_at"));
    }
}
