// Stand-in for the Velocity API (com.velocitypowered.api.proxy.server.ServerInfo), only what StaffCore uses.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {

    private final String name;

    public ServerInfo(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
