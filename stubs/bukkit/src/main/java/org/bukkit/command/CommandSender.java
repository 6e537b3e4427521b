// Stand-in for the Bukkit API (org.bukkit.command.CommandSender), only the members StaffCore and
// adventure-platform-bukkit call.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isPermissionSet(String permission);

    boolean isOp();
}
