// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerDropItemEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {

    /**
     * Unlike Bukkit's constructor, this one takes no dropped Item.
     */
    public PlayerDropItemEvent(final Player player) {
        super(player);
    }
}
