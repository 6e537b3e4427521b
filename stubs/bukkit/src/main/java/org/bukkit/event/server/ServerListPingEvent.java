// Stand-in for the Bukkit API (org.bukkit.event.server.ServerListPingEvent): a server-list ping.
package org.bukkit.event.server;

import java.net.InetAddress;

import org.bukkit.event.Event;

public class ServerListPingEvent extends Event {

    private final InetAddress address;
    private final int numPlayers;
    /**
     * Final here, though Bukkit lets listeners change it with setMaxPlayers.
     */
    private final int maxPlayers;
    private String motd;

    public ServerListPingEvent(final InetAddress address, final String motd, final int numPlayers,
                               final int maxPlayers) {
        this.address = address;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(final String motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
