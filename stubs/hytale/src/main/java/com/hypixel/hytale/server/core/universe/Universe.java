// Stand-in for the Hytale server API (Universe), only the members StaffCore calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The players online; the stand-in server adds and removes them. */
public final class Universe {

    private static final Universe INSTANCE = new Universe();

    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public List<PlayerRef> getPlayers() {
        return List.copyOf(this.players.values());
    }

    public PlayerRef getPlayer(final UUID uuid) {
        return this.players.get(uuid);
    }

    public PlayerRef getPlayerByUsername(final String name, final NameMatching matching) {
        // This stub ignores the mode, always matching the exact name ignoring case; the server API
        // applies the given NameMatching mode.
        return this.players.values().stream().filter(player -> player.getUsername().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    public void addPlayer(final PlayerRef player) {
        this.players.put(player.getUuid(), player);
    }

    /** False when the player was not online. */
    public boolean removePlayer(final PlayerRef player) {
        return this.players.remove(player.getUuid(), player);
    }
}
