// Stand-in for the Velocity API (com.velocitypowered.api.event.proxy.ProxyPingEvent), only what StaffCore uses.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.server.ServerPing;

/** Fired for a server-list ping; listeners may replace the answer. */
public final class ProxyPingEvent {

    private volatile ServerPing ping;

    public ProxyPingEvent(final ServerPing ping) {
        this.ping = ping;
    }

    public ServerPing getPing() {
        return this.ping;
    }

    /**
     * A null ping is stored as is here, unlike Velocity, which rejects null.
     */
    public void setPing(final ServerPing ping) {
        this.ping = ping;
    }
}
