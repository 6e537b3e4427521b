// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEventsAPI), only the
// members StaffCore calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;

/**
 * This is concrete and built from its two managers, unlike the abstract PacketEventsAPI of
 * PacketEvents.
 */
public class PacketEventsAPI<T> {

    private final PlayerManager playerManager;
    private final ServerManager serverManager;

    public PacketEventsAPI(final PlayerManager playerManager, final ServerManager serverManager) {
        this.playerManager = playerManager;
        this.serverManager = serverManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }
}
