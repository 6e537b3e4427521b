/*
 * Immutable value holding a player's UUID, last known name, first and last sighting times and last
 * IP. It is built either from a database row or, for an online player not yet stored, from live
 * data.
 */
package de.sysabex.staffcore.module.players;

import java.util.UUID;

/** Known data about a player. */
public final class PlayerRecord {

    private final UUID uniqueId;
    private final String name;
    /**
     * firstSeen and lastSeen hold epoch milliseconds, as written from System.currentTimeMillis.
     */
    private final long firstSeen;
    private final long lastSeen;
    private final String lastIp;

    public PlayerRecord(UUID uniqueId, String name, long firstSeen, long lastSeen, String lastIp) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.lastIp = lastIp;
    }

    public UUID uniqueId() {
        return uniqueId;
    }

    public String name() {
        return name;
    }

    public long firstSeen() {
        return firstSeen;
    }

    public long lastSeen() {
        return lastSeen;
    }

    public String lastIp() {
        return lastIp;
    }
}
