// Stand-in for the Velocity API (com.velocitypowered.api.event.connection.LoginEvent), only what StaffCore uses.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/** Fired before a player joins; a denied result turns the player away. */
public final class LoginEvent {

    private final Player player;
    private volatile ResultedEvent.ComponentResult result = ResultedEvent.ComponentResult.allowed();

    public LoginEvent(final Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }

    public ResultedEvent.ComponentResult getResult() {
        return this.result;
    }

    /**
     * A null result is stored as is here, unlike Velocity, which rejects null.
     */
    public void setResult(final ResultedEvent.ComponentResult result) {
        this.result = result;
    }
}
