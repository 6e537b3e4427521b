// Stand-in for the Hytale server API (PlayerChatEvent), only the members StaffCore calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A chat line; the server shows it to everyone unless a handler cancels it. */
public final class PlayerChatEvent {

    private final PlayerRef sender;
    private final String content;
    private volatile boolean cancelled;

    public PlayerChatEvent(final PlayerRef sender, final String content) {
        this.sender = sender;
        this.content = content;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    public PlayerRef getSender() {
        return this.sender;
    }

    public String getContent() {
        return this.content;
    }
}
