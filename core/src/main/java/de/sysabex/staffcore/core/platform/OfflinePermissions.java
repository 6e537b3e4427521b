package de.sysabex.staffcore.core.platform;

import java.util.UUID;

/**
 * Offline-Berechtigungsprüfung eines Berechtigungsanbieters.
 */
public interface OfflinePermissions {

    /** Knotenwert oder {@code null}, wenn er nicht ermittelt werden konnte. */
    Boolean check(UUID player, String node);

    /**
     * {@code true}, wenn der Anbieter diesen Spieler kennt.
     * Standard: {@code true}.
     */
    default boolean knows(UUID uniqueId) {
        // Assumes every player is known. Providers that can tell unknown players apart must
        // override it.
        return true;
    }

    /** Name des Anbieters. */
    String providerName();
}
