// Stand-in for the Hytale server API (CommandSender), only the members StaffCore calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

/** Whoever runs a command: the console, a player or a plugin's own sender. */
public interface CommandSender {

    void sendMessage(Message message);

    String getUsername();

    UUID getUuid();

    boolean hasPermission(String permission);

    boolean hasPermission(String permission, boolean defaultValue);
}
