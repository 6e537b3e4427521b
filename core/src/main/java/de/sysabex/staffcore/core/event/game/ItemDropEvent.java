/*
 * Cancellable player event for dropping an item that carries only the player.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class ItemDropEvent extends PlayerGameEvent {

    public ItemDropEvent(PlatformPlayer player) {
        super(player, true);
    }
}
