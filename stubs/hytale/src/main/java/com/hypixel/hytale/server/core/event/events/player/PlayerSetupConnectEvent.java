// Stand-in for the Hytale server API (PlayerSetupConnectEvent), only the members StaffCore calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.UUID;

/** Fired before a connecting player joins; a cancelled event refuses the connection with the reason. */
public final class PlayerSetupConnectEvent {

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private boolean cancelled;
    private Message reason;

    public PlayerSetupConnectEvent(final UUID uuid, final String username, final PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = packetHandler;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    public PacketHandler getPacketHandler() {
        return this.packetHandler;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public String getUsername() {
        return this.username;
    }

    public Message getReason() {
        return this.reason;
    }

    public void setReason(final Message reason) {
        this.reason = reason;
    }
}
