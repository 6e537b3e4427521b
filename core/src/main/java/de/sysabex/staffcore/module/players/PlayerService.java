package de.sysabex.staffcore.module.players;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Player data access. */
public interface PlayerService {

    /**
     * Empty when no record exists for the uuid.
     */
    Optional<PlayerRecord> find(UUID uniqueId);

    /**
     * Empty when no player record matches the name.
     */
    Optional<PlayerRecord> findByName(String name);

    /** IPs this player has joined from, newest first. */
    List<String> ipHistory(UUID uniqueId);

    /** Other accounts sharing at least one IP with the given player, most recent first. */
    List<PlayerRecord> alts(UUID uniqueId);

    /** Players known to have joined from the given ip. */
    List<PlayerRecord> byIp(String ip);

    /** Persist a sighting. */
    void recordLogin(UUID uniqueId, String name, String ip);

    /** Update last_seen on quit. */
    void recordQuit(UUID uniqueId);
}
