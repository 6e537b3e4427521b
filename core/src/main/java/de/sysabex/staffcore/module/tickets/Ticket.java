/*
 * Holds an immutable snapshot of one ticket row, with every field final and set once by the
 * constructor. TicketRepository builds it from a fresh insert or from a result row, and the
 * command layer reads it through the accessors and isCreator. Any change to a ticket means
 * building a new instance.
 */
package de.sysabex.staffcore.module.tickets;

import java.util.UUID;

/**
 * A support ticket.
 *
 * <p>{@code id} is the internal ULID/primary key; {@code publicId} is the short id shown to
 * players and accepted by the commands. {@code creatorUnread} marks updates the creator has not
 * seen yet.
 */
public final class Ticket {

    /**
     * Internal primary key used in SQL WHERE clauses and as the ticket_id of its messages; players
     * never type it.
     */
    private final String id;
    private final String publicId;
    private final UUID creatorUuid;
    private final String creatorName;
    private final String category;
    private final String subject;
    private final TicketStatus status;
    /**
     * Null until a transition to CLAIMED writes an assignee; a freshly inserted ticket always has
     * null here and in assigneeName.
     */
    private final UUID assigneeUuid;
    private final String assigneeName;
    private final String server;
    private final boolean creatorUnread;
    /**
     * Epoch milliseconds from System.currentTimeMillis as written by the repository; createdAt and
     * updatedAt start equal on insert.
     */
    private final long createdAt;
    private final long updatedAt;
    /**
     * Boxed so it can be null: the repository sets it only when a transition targets a closed
     * status.
     */
    private final Long closedAt;

    public Ticket(String id, String publicId, UUID creatorUuid, String creatorName, String category,
                  String subject, TicketStatus status, UUID assigneeUuid, String assigneeName,
                  String server, boolean creatorUnread, long createdAt, long updatedAt, Long closedAt) {
        this.id = id;
        this.publicId = publicId;
        this.creatorUuid = creatorUuid;
        this.creatorName = creatorName;
        this.category = category;
        this.subject = subject;
        this.status = status;
        this.assigneeUuid = assigneeUuid;
        this.assigneeName = assigneeName;
        this.server = server;
        this.creatorUnread = creatorUnread;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.closedAt = closedAt;
    }

    public String id() { return id; }
    public String publicId() { return publicId; }
    public UUID creatorUuid() { return creatorUuid; }
    public String creatorName() { return creatorName; }
    public String category() { return category; }
    public String subject() { return subject; }
    public TicketStatus status() { return status; }
    public UUID assigneeUuid() { return assigneeUuid; }
    public String assigneeName() { return assigneeName; }
    public String server() { return server; }
    public boolean creatorUnread() { return creatorUnread; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }
    public Long closedAt() { return closedAt; }

    /** True if the given player is this ticket's creator. */
    public boolean isCreator(UUID uniqueId) {
        // Null-safe, so a sender without a unique id (for example the console) is never treated as
        // the creator and gets false instead of an exception.
        return uniqueId != null && uniqueId.equals(creatorUuid);
    }
}
