// Stand-in for the Hytale server API (PlayerRef), only the members StaffCore calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.util.UUID;

/** A connected player; it stays valid until the player leaves. Permissions come from PermissionsModule. */
public final class PlayerRef implements CommandSender {

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private volatile boolean valid = true;

    public PlayerRef(final UUID uuid, final String username, final PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = packetHandler;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    public PacketHandler getPacketHandler() {
        return this.packetHandler;
    }

    public String getLanguage() {
        // Always en_US in this stub, whereas the server API reports the language the player's
        // client uses.
        return "en_US";
    }

    public boolean isValid() {
        return this.valid;
    }

    /** Called by the server when the player leaves. */
    public void invalidate() {
        this.valid = false;
    }

    @Override
    public void sendMessage(final Message message) {
        StandInServer.print("[" + this.username + "] ", message.toString());
    }

    @Override
    public boolean hasPermission(final String permission) {
        return hasPermission(permission, false);
    }

    @Override
    public boolean hasPermission(final String permission, final boolean defaultValue) {
        return PermissionsModule.get().hasPermission(this.uuid, permission, defaultValue);
    }
}
