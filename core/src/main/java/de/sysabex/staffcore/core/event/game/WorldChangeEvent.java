/*
 * Reports a player's move between two worlds by world name, after the move has happened, so
 * listeners can react to it.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

/**
 * Not cancellable; fired after the player has arrived in the new world.
 */
public final class WorldChangeEvent extends PlayerGameEvent {

    /**
     * fromWorld is the name of the world the player left, and toWorld the name of the world they
     * are now in.
     */
    private final String fromWorld;
    private final String toWorld;

    public WorldChangeEvent(PlatformPlayer player, String fromWorld, String toWorld) {
        super(player, false);
        this.fromWorld = fromWorld;
        this.toWorld = toWorld;
    }

    public String fromWorld() {
        return fromWorld;
    }

    public String toWorld() {
        return toWorld;
    }
}
