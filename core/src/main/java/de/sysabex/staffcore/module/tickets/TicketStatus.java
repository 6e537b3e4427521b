package de.sysabex.staffcore.module.tickets;

import java.util.Locale;

/**
 * The life-cycle of a ticket. A ticket is open until a staff member takes it over or answers it.
 */
public enum TicketStatus {

    /** Waiting for a handler. */
    OPEN,
    /** Taken over and being worked on. */
    CLAIMED,
    /** Done, the ticket may be reopened. */
    CLOSED;

    public boolean isClosed() {
        return this == CLOSED;
    }

    /** The lowercase name used in translation keys. */
    public String key() {
        // Locale.ROOT keeps the lowercase key identical under every server locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
