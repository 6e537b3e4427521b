package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

/**
 * Cancellable player event for a quit message that carries only the player.
 */
public final class QuitMessageEvent extends PlayerGameEvent {

    public QuitMessageEvent(PlatformPlayer player) {
        super(player, true);
    }
}
