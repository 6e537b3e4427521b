// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerCommandPreprocessEvent): a command
// line a player typed, with its slash, before it runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private String message;

    public PlayerCommandPreprocessEvent(final Player player, final String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        // A null or empty message is stored as is, whereas Bukkit throws IllegalArgumentException.
        this.message = message;
    }
}
