// Stand-in for the Hytale server API (PacketHandler), only the members StaffCore calls.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.server.core.Message;

import java.net.SocketAddress;
import java.util.function.Consumer;

/** A player's connection; disconnect hands the reason to the server, which drops the player. */
public final class PacketHandler {

    /** The network channel, here only its remote address. */
    public record Channel(SocketAddress remoteAddress) {
    }

    private final Channel channel;
    private final Consumer<Message> onDisconnect;

    public PacketHandler(final SocketAddress remoteAddress, final Consumer<Message> onDisconnect) {
        this.channel = new Channel(remoteAddress);
        this.onDisconnect = onDisconnect;
    }

    public Channel getChannel() {
        return this.channel;
    }

    public void disconnect(final Message reason) {
        this.onDisconnect.accept(reason);
    }
}
