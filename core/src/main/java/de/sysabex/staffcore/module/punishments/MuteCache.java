package de.sysabex.staffcore.module.punishments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-lived cache of active mutes, so that checking a player's mute does not hit the database every time.
 * Entries are loaded lazily and reloaded once older than the configured TTL.
 */
final class MuteCache {

    private static final class Entry {
        private final Punishment mute; // may have expired — status is evaluated at call time
        private final long loadedAt;

        private Entry(Punishment mute, long loadedAt) {
            this.mute = mute;
            this.loadedAt = loadedAt;
        }
    }

    private final PunishmentRepository repository;
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Volatile so a TTL changed through ttlSeconds is seen by async threads calling activeMute.
     */
    private volatile long ttlMillis;

    MuteCache(PunishmentRepository repository, int ttlSeconds) {
        this.repository = repository;
        // Long multiplication avoids int overflow, e.g. 3,000,000 s is 3,000,000,000 ms, beyond
        // int range.
        this.ttlMillis = ttlSeconds * 1000L;
    }

    void ttlSeconds(int seconds) {
        this.ttlMillis = seconds * 1000L;
    }

    /** Blocking DB access on expiry — only call from async threads. */
    Punishment activeMute(UUID uuid, long now) {
        Entry entry = entries.get(uuid);
        // An entry exactly TTL old is still used. It reloads only once strictly older.
        if (entry == null || now - entry.loadedAt > ttlMillis) {
            // A null result is cached too, so unmuted players also skip the database until the TTL
            // passes.
            entry = new Entry(repository.findActive(PunishmentType.MUTE, uuid, now), now);
            // Concurrent misses may each query; the later put replaces the earlier entry.
            entries.put(uuid, entry);
        }
        // Re-checked against now, so a mute that expires within the TTL stops applying without a
        // reload.
        return entry.mute != null && entry.mute.isActive(now) ? entry.mute : null;
    }

    void put(UUID uuid, Punishment mute) {
        // The entry counts as freshly loaded, so it lasts a full TTL from now.
        entries.put(uuid, new Entry(mute, System.currentTimeMillis()));
    }

    void invalidate(UUID uuid) {
        entries.remove(uuid);
    }

    void clear() {
        entries.clear();
    }
}
