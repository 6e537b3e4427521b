// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerJoinEvent); a null join message is
// not shown.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    private String joinMessage;

    public PlayerJoinEvent(final Player player, final String joinMessage) {
        super(player);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage;
    }

    public void setJoinMessage(final String message) {
        this.joinMessage = message;
    }
}
