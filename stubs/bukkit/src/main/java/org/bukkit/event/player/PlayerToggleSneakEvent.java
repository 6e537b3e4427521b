// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerToggleSneakEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSneakEvent extends PlayerEvent implements Cancellable {

    private final boolean sneaking;

    public PlayerToggleSneakEvent(final Player player, final boolean sneaking) {
        super(player);
        this.sneaking = sneaking;
    }

    public boolean isSneaking() {
        return sneaking;
    }
}
