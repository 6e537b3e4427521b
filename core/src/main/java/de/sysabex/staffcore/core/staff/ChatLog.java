/*
 * Declares a per-player query over stored chat messages, plus the immutable value type that
 * carries each returned message.
 */
package de.sysabex.staffcore.core.staff;

import java.util.List;
import java.util.UUID;

/** Read access to recorded chat messages, filtered by player. */
public interface ChatLog {
    /** Most recent entries of a player since the given time, up to the limit. */
    List<Entry> recent(UUID uniqueId, long since, int limit);

    /**
     * All fields are final and set once in the constructor, and the accessors only return them.
     */
    final class Entry {
        private final String id;
        private final UUID uniqueId;
        private final String name;
        private final String server;
        private final String message;
        private final String blocked;
        private final long createdAt;

        public Entry(String id, UUID uniqueId, String name, String server, String message,
                     String blocked, long createdAt) {
            this.id = id;
            this.uniqueId = uniqueId;
            this.name = name;
            this.server = server;
            this.message = message;
            this.blocked = blocked;
            this.createdAt = createdAt;
        }

        public String id() { return id; }
        public UUID uniqueId() { return uniqueId; }
        public String name() { return name; }
        public String server() { return server; }
        public String message() { return message; }
        public String blocked() { return blocked; }
        public long createdAt() { return createdAt; }
    }
}
