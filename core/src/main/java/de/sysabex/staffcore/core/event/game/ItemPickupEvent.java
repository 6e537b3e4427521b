/*
 * Cancellable player event for picking up an item that carries only the player.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class ItemPickupEvent extends PlayerGameEvent {

    public ItemPickupEvent(PlatformPlayer player) {
        super(player, true);
    }
}
