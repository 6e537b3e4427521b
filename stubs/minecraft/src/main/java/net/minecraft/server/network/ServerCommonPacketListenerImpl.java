// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server side of a player's
// connection. Sending collects the packet and prints it; disconnecting prints the kick.
package net.minecraft.server.network;

import io.netty.channel.ChannelFutureListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final List<Packet<?>> sent = new CopyOnWriteArrayList<>();
    private volatile Component disconnectReason;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /** The name printed before what this client receives. */
    protected abstract String clientName();

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        if (!connection.isConnected()) return;
        // The listener argument is never called here, unlike a real channel send.
        sent.add(packet);
        server.log("[" + clientName() + "] " + (packet instanceof ClientboundSystemChatPacket chat
                ? (chat.overlay() ? "(action bar) " : "") + chat.content().getString() : packet.toString()));
    }

    /** Every packet this client was sent, oldest first. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }

    /** The server closes the connection: a kick. */
    public void disconnect(Component reason) {
        if (!connection.isConnected()) return;
        // No disconnect packet with the reason reaches the client; the game sends one before
        // closing.
        connection.disconnect();
        disconnectReason = reason;
        server.log("[kick] " + clientName() + ": " + reason.getString());
        onDisconnect(reason);
    }

    /** The reason of a kick, null while connected or after the client left by itself. */
    public Component disconnectReason() {
        return disconnectReason;
    }

    /** The connection has closed, by a kick or because the client left. */
    public void onDisconnect(Component reason) {
        connection.disconnect();
    }

    public int latency() {
        // Always 0 here; the game reports the measured ping.
        return 0;
    }
}
