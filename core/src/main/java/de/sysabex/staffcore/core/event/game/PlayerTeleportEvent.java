/*
 * Describes a player's teleport by its start and target positions, so listeners can inspect it or
 * cancel it.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.Position;

/**
 * Cancellable teleport carrying both end points; the target may lie in another world.
 */
public final class PlayerTeleportEvent extends PlayerGameEvent {

    /**
     * from is where the player stands before the teleport, and to is where they would arrive. Both
     * are stored as given.
     */
    private final Position from;
    private final Position to;

    public PlayerTeleportEvent(PlatformPlayer player, Position from, Position to) {
        super(player, true);
        this.from = from;
        this.to = to;
    }

    public Position from() {
        return from;
    }

    public Position to() {
        return to;
    }
}
