/*
 * Cancellable player event for a food level change that carries nothing beyond the player.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class FoodLevelChangeEvent extends PlayerGameEvent {

    public FoodLevelChangeEvent(PlatformPlayer player) {
        super(player, true);
    }
}
