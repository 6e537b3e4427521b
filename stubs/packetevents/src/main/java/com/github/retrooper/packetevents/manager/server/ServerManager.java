// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.manager.server.ServerManager).
package com.github.retrooper.packetevents.manager.server;

/**
 * Fixed version; PacketEvents' ServerManager is an interface.
 */
public class ServerManager {

    private final ServerVersion version;

    public ServerManager(final ServerVersion version) {
        this.version = version;
    }

    public ServerVersion getVersion() {
        return version;
    }
}
