// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerToggleSprintEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit's class, declares no setCancelled or getHandlerList.
 */
public class PlayerToggleSprintEvent extends PlayerEvent implements Cancellable {

    private final boolean sprinting;

    public PlayerToggleSprintEvent(final Player player, final boolean sprinting) {
        super(player);
        this.sprinting = sprinting;
    }

    public boolean isSprinting() {
        return sprinting;
    }
}
