// Stand-in for the Velocity API (com.velocitypowered.api.event.connection.PostLoginEvent), only what StaffCore uses.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(final Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }
}
