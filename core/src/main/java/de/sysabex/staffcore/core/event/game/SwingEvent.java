/*
 * Non-cancellable player event for an arm swing that carries only the player.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class SwingEvent extends PlayerGameEvent {

    public SwingEvent(PlatformPlayer player) {
        super(player, false);
    }
}
