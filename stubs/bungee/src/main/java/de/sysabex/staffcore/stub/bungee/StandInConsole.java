// Stand-in for the BungeeCord console sender (ProxyServer.getConsole()), only the members StaffCore and adventure-platform-bungeecord call.
package de.sysabex.staffcore.stub.bungee;

import java.util.Collection;
import java.util.Set;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

/** Prints what it receives as "[CONSOLE] text"; holds every permission, as a proxy console does. */
final class StandInConsole implements CommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(final String message) {
        // Formatting codes are stripped before printing, while BungeeCord's console passes the
        // text with its colour codes to its logger.
        StandInProxy.print("CONSOLE", StandInProxy.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessages(final String... messages) {
        for (final String message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(final BaseComponent... message) {
        StandInProxy.print("CONSOLE", StandInProxy.plain(message));
    }

    @Override
    public void sendMessage(final BaseComponent message) {
        StandInProxy.print("CONSOLE", StandInProxy.plain(message));
    }

    @Override
    public boolean hasPermission(final String permission) {
        return true;
    }

    @Override
    public Collection<String> getGroups() {
        return Set.of();
    }

    @Override
    public Collection<String> getPermissions() {
        return Set.of();
    }

    // Not called by StaffCore: the console's rights are fixed.
    @Override public void addGroups(final String... groups) { throw StandInProxy.unsupported(); }
    @Override public void removeGroups(final String... groups) { throw StandInProxy.unsupported(); }
    @Override public void setPermission(final String permission, final boolean value) { throw StandInProxy.unsupported(); }
}
