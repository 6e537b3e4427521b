/*
 * Base for events about one player. It stores that player and passes the cancellable flag on to
 * GameEvent, and player() is final so subclasses cannot replace it.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public abstract class PlayerGameEvent extends GameEvent {

    private final PlatformPlayer player;

    protected PlayerGameEvent(PlatformPlayer player, boolean cancellable) {
        super(cancellable);
        this.player = player;
    }

    public final PlatformPlayer player() {
        return player;
    }
}
