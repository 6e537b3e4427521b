// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent); a null quit message is
// not shown.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    private String quitMessage;

    public PlayerQuitEvent(final Player player, final String quitMessage) {
        super(player);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }

    public void setQuitMessage(final String message) {
        this.quitMessage = message;
    }
}
