// Stand-in for Minecraft's network Connection: a client's address and whether it is still open.
package net.minecraft.network;

import java.net.SocketAddress;

public class Connection {
    private final SocketAddress address;
    private volatile boolean connected = true;

    public Connection(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
