// Stand-in for the Bukkit API (org.bukkit.event.player.AsyncPlayerChatEvent): a chat line, fired
// off the main thread; a cancelled line reaches nobody.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private String message;

    public AsyncPlayerChatEvent(final boolean async, final Player who, final String message) {
        super(who, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
