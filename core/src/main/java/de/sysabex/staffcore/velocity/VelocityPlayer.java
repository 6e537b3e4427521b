/*
 * Exposes a proxy-side Player through the platform player interface: its IP, kicking, and the
 * backend server it is on. The Player is passed up as the sender and also kept here for the calls
 * that only a player has.
 */
package de.sysabex.staffcore.velocity;

import com.velocitypowered.api.proxy.Player;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

/**
 * {@link PlatformPlayer} backed by a Velocity {@link Player}. A new wrapper is made per lookup,
 * so wrappers of one player are not equal to each other.
 */
final class VelocityPlayer extends VelocitySender implements PlatformPlayer {

    private final Player player;

    VelocityPlayer(final Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public String address() {
        final InetSocketAddress remote = this.player.getRemoteAddress();
        // An unresolved address has no IP, so its host string is the best there is.
        return remote.getAddress() != null ? remote.getAddress().getHostAddress() : remote.getHostString();
    }

    @Override
    public void kick(final Component reason) {
        // Disconnecting from the proxy is the kick, so the player leaves the whole network and not
        // just one backend.
        this.player.disconnect(reason);
    }

    @Override
    public String currentServer() {
        // null while the player is not connected to a backend server.
        return this.player.getCurrentServer().map(server -> server.getServerInfo().getName()).orElse(null);
    }
}
