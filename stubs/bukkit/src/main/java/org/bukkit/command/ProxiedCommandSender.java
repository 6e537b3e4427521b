// Stand-in for the Bukkit API (org.bukkit.command.ProxiedCommandSender); adventure-platform-bukkit
// tests senders against it. The stand-in server never creates one.
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {

    CommandSender getCallee();
}
