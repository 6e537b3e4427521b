// Stand-in for the Velocity API (com.velocitypowered.api.proxy.Player), only what StaffCore uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {

    UUID getUniqueId();

    String getUsername();

    InetSocketAddress getRemoteAddress();

    Locale getEffectiveLocale();

    /** The backend server the player is on; empty while on none. */
    Optional<ServerConnection> getCurrentServer();

    void disconnect(Component reason);
}
