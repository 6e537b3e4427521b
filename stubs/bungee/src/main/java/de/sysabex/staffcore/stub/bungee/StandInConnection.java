// Stand-in for a BungeeCord pending connection (net.md_5.bungee.api.connection.PendingConnection), only the members StaffCore and adventure-platform-bungeecord call.
package de.sysabex.staffcore.stub.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;

/** A connection that logs in (name set) or only pings (name null), from a given address. */
final class StandInConnection implements PendingConnection {

    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;

    StandInConnection(final String name, final InetSocketAddress address) {
        this.name = name;
        // A stable UUID per name, as an offline-mode proxy derives it.
        this.uniqueId = name == null ? null
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        // Every connection reports the same protocol number, while BungeeCord gives the number the
        // client sent.
        return StandInProxy.PROTOCOL;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUUID() {
        return uniqueId == null ? null : uniqueId.toString().replace("-", "");
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return address;
    }

    @Override
    public boolean isOnlineMode() {
        return false;
    }

    @Override
    public boolean isConnected() {
        // Always true here, even after the player has left, while BungeeCord's answer follows the
        // state of the network channel.
        return true;
    }

    // Not called by StaffCore: before the login completes, refusals go through LoginEvent.
    @Override public InetSocketAddress getVirtualHost() { throw StandInProxy.unsupported(); }
    @Override public ListenerInfo getListener() { throw StandInProxy.unsupported(); }
    @Override public void setUniqueId(final UUID uuid) { throw StandInProxy.unsupported(); }
    @Override public void setOnlineMode(final boolean onlineMode) { throw StandInProxy.unsupported(); }
    @Override public boolean isLegacy() { return false; }
    @Override public boolean isTransferred() { return false; }
    @Override public CompletableFuture<byte[]> retrieveCookie(final String cookie) { throw StandInProxy.unsupported(); }
    @Override public CompletableFuture<byte[]> sendData(final String channel, final byte[] data) { throw StandInProxy.unsupported(); }
    @Override public void disconnect(final String reason) { throw StandInProxy.unsupported(); }
    @Override public void disconnect(final BaseComponent... reason) { throw StandInProxy.unsupported(); }
    @Override public void disconnect(final BaseComponent reason) { throw StandInProxy.unsupported(); }
    @Override public Unsafe unsafe() { throw StandInProxy.unsupported(); }
}
