/*
 * Non-cancellable respawn event with a position that is null when the event is built from the
 * player alone.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.Position;

public final class RespawnEvent extends PlayerGameEvent {

    private final Position position;

    public RespawnEvent(PlatformPlayer player) {
        this(player, null);
    }

    public RespawnEvent(PlatformPlayer player, Position position) {
        super(player, false);
        this.position = position;
    }

    public Position position() {
        return position;
    }
}
