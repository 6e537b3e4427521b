package de.sysabex.staffcore.module.tickets;

import java.util.UUID;

/**
 * One message in a ticket's thread. {@code source} is {@code WEB} for messages sent from the
 * web, {@code GAME} for in-game ones.
 */
public final class TicketMessage {

    /** Source for messages sent from the web. */
    public static final String SOURCE_WEB = "WEB";
    /** Source for messages sent in-game. */
    public static final String SOURCE_GAME = "GAME";

    private final String id;
    private final String ticketId;
    private final UUID authorUuid;
    private final String authorName;
    /**
     * One of SOURCE_WEB or SOURCE_GAME. In-game replies and closes pass the literal "GAME".
     */
    private final String source;
    /**
     * Marks a staff author, independent of the source.
     */
    private final boolean staff;
    private final String body;
    /**
     * Epoch milliseconds. The repository orders a thread by this value, with id as the
     * tie-breaker.
     */
    private final long createdAt;

    public TicketMessage(String id, String ticketId, UUID authorUuid, String authorName, String source,
                         boolean staff, String body, long createdAt) {
        this.id = id;
        this.ticketId = ticketId;
        this.authorUuid = authorUuid;
        this.authorName = authorName;
        this.source = source;
        this.staff = staff;
        this.body = body;
        this.createdAt = createdAt;
    }

    public String id() { return id; }
    public String ticketId() { return ticketId; }
    public UUID authorUuid() { return authorUuid; }
    public String authorName() { return authorName; }
    public String source() { return source; }
    public boolean staff() { return staff; }
    public String body() { return body; }
    public long createdAt() { return createdAt; }
}
