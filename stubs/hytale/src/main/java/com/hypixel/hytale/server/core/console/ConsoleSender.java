// Stand-in for the Hytale server API (ConsoleSender), only the members StaffCore calls.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.util.UUID;

/** The server console: it holds every permission and prints what it receives. */
public final class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private ConsoleSender() {
    }

    @Override
    public void sendMessage(final Message message) {
        StandInServer.print("[CONSOLE] ", message.toString());
    }

    @Override
    public String getUsername() {
        return "CONSOLE";
    }

    @Override
    public UUID getUuid() {
        return null;
    }

    @Override
    public boolean hasPermission(final String permission) {
        return true;
    }

    @Override
    public boolean hasPermission(final String permission, final boolean defaultValue) {
        return true;
    }
}
