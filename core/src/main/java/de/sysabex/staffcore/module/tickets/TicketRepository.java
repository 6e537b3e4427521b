/*
 * Stores tickets and their messages in two tables whose names come from sql.table. Inserts
 * generate a ULID primary key, a six-character public id checked for uniqueness, and
 * epoch-millisecond timestamps. Status changes go through transition, a conditional UPDATE that
 * succeeds only if the row is still in an expected status, so when two calls race for the same
 * ticket only one sees true. Result rows are turned back into Ticket and TicketMessage objects by
 * map and mapMessage.
 */
package de.sysabex.staffcore.module.tickets;

import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.ShortId;
import de.sysabex.staffcore.core.util.Ulid;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Persistence for tickets and their messages. */
final class TicketRepository {

    private final Sql sql;
    private final String tickets;
    private final String messages;

    TicketRepository(Sql sql) {
        this.sql = sql;
        // Table names are resolved once and concatenated into every statement, while all values
        // are bound as parameters.
        this.tickets = sql.table("tickets");
        this.messages = sql.table("ticket_messages");
    }

    Ticket insert(UUID creatorUuid, String creatorName, String category, String subject, String server) {
        // One timestamp serves as both created_at and updated_at so a new ticket starts with equal
        // values.
        long now = System.currentTimeMillis();
        String id = Ulid.next();
        String publicId = uniquePublicId();
        // Assignee and closed_at columns are left out of the insert; the returned Ticket carries
        // null for them.
        sql.update("INSERT INTO " + tickets
                        + " (id, public_id, creator_uuid, creator_name, category, subject, status, server, creator_unread, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, publicId, creatorUuid, creatorName, category, subject, TicketStatus.OPEN, server, false, now, now);
        // Built from the inserted values instead of being re-read from the table.
        return new Ticket(id, publicId, creatorUuid, creatorName, category, subject, TicketStatus.OPEN,
                null, null, server, false, now, now, null);
    }

    TicketMessage insertMessage(String ticketId, UUID authorUuid, String authorName, String source,
                                boolean staff, String body) {
        long now = System.currentTimeMillis();
        String id = Ulid.next();
        sql.update("INSERT INTO " + messages
                        + " (id, ticket_id, author_uuid, author_name, source, staff, body, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                id, ticketId, authorUuid, authorName, source, staff, body, now);
        return new TicketMessage(id, ticketId, authorUuid, authorName, source, staff, body, now);
    }

    private String uniquePublicId() {
        // Tries up to 10 random six-character candidates, each checked with a COUNT query; after
        // 10 taken candidates it throws IllegalStateException.
        for (int i = 0; i < 10; i++) {
            String candidate = ShortId.next(6);
            if (sql.queryLong("SELECT COUNT(*) FROM " + tickets + " WHERE public_id = ?", candidate) == 0) {
                return candidate;
            }
        }
        throw new IllegalStateException("Could not generate a unique ticket id");
    }

    Ticket findByPublicId(String publicId) {
        return sql.queryFirst("SELECT * FROM " + tickets + " WHERE public_id = ?",
                TicketRepository::map, publicId);
    }

    /** Messages in chronological order. */
    List<TicketMessage> messages(String ticketId, int limit) {
        // Fetch the newest messages (DESC) and restore chronological order.
        List<TicketMessage> list = sql.query("SELECT * FROM " + messages
                        + " WHERE ticket_id = ? ORDER BY created_at DESC, id DESC LIMIT ?",
                TicketRepository::mapMessage,
                ticketId, limit);
        // Reverses the list returned by sql.query in place.
        Collections.reverse(list);
        return list;
    }

    long countMessages(String ticketId) {
        return sql.queryLong("SELECT COUNT(*) FROM " + messages + " WHERE ticket_id = ?", ticketId);
    }

    long countUnresolvedOf(UUID creator) {
        // Unresolved means OPEN or CLAIMED; this count is what the per-player open-ticket limit
        // compares against.
        return sql.queryLong("SELECT COUNT(*) FROM " + tickets + " WHERE creator_uuid = ? AND status IN (?, ?)",
                creator, TicketStatus.OPEN, TicketStatus.CLAIMED);
    }

    /** Tickets of a player with updates the player has not read yet. */
    long countUnreadOf(UUID creator) {
        return sql.queryLong("SELECT COUNT(*) FROM " + tickets + " WHERE creator_uuid = ? AND creator_unread = ?",
                creator, true);
    }

    /** Most recent tickets of a player. */
    List<Ticket> ofCreator(UUID creator, int limit) {
        return sql.query("SELECT * FROM " + tickets + " WHERE creator_uuid = ? ORDER BY updated_at DESC LIMIT ?",
                TicketRepository::map, creator, limit);
    }

    /** Unresolved tickets (open + claimed), oldest activity first, paged by {@code offset}. */
    List<Ticket> unresolved(int offset, int limit) {
        // Oldest activity first so the longest-waiting tickets lead; offset 20 with limit 10
        // returns the 21st to 30th.
        return sql.query("SELECT * FROM " + tickets + " WHERE status IN (?, ?) ORDER BY updated_at ASC LIMIT ? OFFSET ?",
                TicketRepository::map, TicketStatus.OPEN, TicketStatus.CLAIMED, limit, offset);
    }

    /** How many tickets are unresolved in total. */
    long countUnresolved() {
        return sql.queryLong("SELECT COUNT(*) FROM " + tickets + " WHERE status IN (?, ?)",
                TicketStatus.OPEN, TicketStatus.CLAIMED);
    }

    /** Tickets that are open and not claimed yet. */
    long countOpen() {
        return sql.queryLong("SELECT COUNT(*) FROM " + tickets + " WHERE status = ?", TicketStatus.OPEN);
    }

    /** Public ids of unresolved tickets, oldest activity first (at most 50). */
    List<String> unresolvedIds() {
        return sql.query("SELECT public_id FROM " + tickets + " WHERE status IN (?, ?) ORDER BY updated_at ASC LIMIT 50",
                rs -> rs.getString(1), TicketStatus.OPEN, TicketStatus.CLAIMED);
    }

    /** A player's own unresolved ticket ids, most recent first — for tab completion. */
    List<String> idsOf(UUID creator) {
        // Capped at 20 and newest first, so completion favors the tickets the player touched most
        // recently.
        return sql.query("SELECT public_id FROM " + tickets
                        + " WHERE creator_uuid = ? AND status IN (?, ?) ORDER BY updated_at DESC LIMIT 20",
                rs -> rs.getString(1), creator, TicketStatus.OPEN, TicketStatus.CLAIMED);
    }

    /**
     * Atomically moves a ticket to {@code to} if it is currently in one of {@code from}.
     *
     * @return {@code true} iff this call performed the transition (compare-and-set).
     */
    boolean transition(String id, TicketStatus to, UUID assigneeUuid, String assigneeName, TicketStatus... from) {
        // The same now is written to updated_at and, for closing targets, to closed_at.
        long now = System.currentTimeMillis();
        List<Object> params = new ArrayList<>();
        StringBuilder statement = new StringBuilder("UPDATE " + tickets + " SET status = ?, updated_at = ?, closed_at = ?");
        params.add(to);
        params.add(now);
        // Non-closing targets write null, so moving a ticket back to an open status clears its
        // close time.
        params.add(to.isClosed() ? Long.valueOf(now) : null);
        // Only a claim writes assignee columns; other transitions leave the stored assignee
        // unchanged.
        if (to == TicketStatus.CLAIMED) {
            statement.append(", assignee_uuid = ?, assignee_name = ?");
            params.add(assigneeUuid);
            params.add(assigneeName);
        }
        // For example CLOSED from OPEN or CLAIMED builds "WHERE id = ? AND status IN (?, ?)" with
        // params [CLOSED, now, now, id, OPEN, CLAIMED].
        statement.append(" WHERE id = ? AND status IN (");
        params.add(id);
        for (int i = 0; i < from.length; i++) {
            statement.append(i == 0 ? "?" : ", ?");
            params.add(from[i]);
        }
        statement.append(')');
        // Zero updated rows means the id is unknown or the status already moved on, and the caller
        // gets false.
        return sql.update(statement.toString(), params.toArray()) > 0;
    }

    /** Touches a ticket and sets whether the creator has unread updates. */
    void touch(String id, boolean creatorUnread) {
        // Bumps updated_at, which moves the ticket in every list ordered by activity.
        sql.update("UPDATE " + tickets + " SET updated_at = ?, creator_unread = ? WHERE id = ?",
                System.currentTimeMillis(), creatorUnread, id);
    }

    void markRead(String id) {
        // Leaves updated_at alone, so reading a ticket does not change its place in the lists.
        sql.update("UPDATE " + tickets + " SET creator_unread = ? WHERE id = ?", false, id);
    }

    /**
     * creator_unread is read as an int and compared with zero; TicketStatus.valueOf throws
     * IllegalArgumentException for a status string with no matching constant.
     */
    private static Ticket map(ResultSet rs) throws SQLException {
        return new Ticket(
                rs.getString("id"),
                rs.getString("public_id"),
                Sql.getUuid(rs, "creator_uuid"),
                rs.getString("creator_name"),
                rs.getString("category"),
                rs.getString("subject"),
                TicketStatus.valueOf(rs.getString("status")),
                Sql.getUuid(rs, "assignee_uuid"),
                rs.getString("assignee_name"),
                rs.getString("server"),
                rs.getInt("creator_unread") != 0,
                rs.getLong("created_at"),
                rs.getLong("updated_at"),
                Sql.getNullableLong(rs, "closed_at"));
    }

    /**
     * staff is read the same way as creator_unread, as an int where any nonzero value means true.
     */
    private static TicketMessage mapMessage(ResultSet rs) throws SQLException {
        return new TicketMessage(
                rs.getString("id"),
                rs.getString("ticket_id"),
                Sql.getUuid(rs, "author_uuid"),
                rs.getString("author_name"),
                rs.getString("source"),
                rs.getInt("staff") != 0,
                rs.getString("body"),
                rs.getLong("created_at"));
    }
}
