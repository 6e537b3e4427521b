// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerTeleportEvent): a move by teleport.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {

    public PlayerTeleportEvent(final Player player, final Location from, final Location to) {
        super(player, from, to);
    }
}
