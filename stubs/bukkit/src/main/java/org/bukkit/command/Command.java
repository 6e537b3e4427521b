// Stand-in for the Bukkit API (org.bukkit.command.Command), only the members StaffCore calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * tabComplete here lists every online player when there are no arguments, and neither checks
 * canSee nor sorts, unlike Bukkit; register always takes the new map, where Bukkit refuses a
 * second one, and unregister fails on a command with no map, where Bukkit succeeds.
 */
public abstract class Command {

    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;
    private CommandMap commandMap;

    protected Command(final String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(final String name, final String description, final String usageMessage,
                      final List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Without an override, the last argument completes to the names of online players. */
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        final List<String> names = new ArrayList<>();
        final String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(final String permission) {
        this.permission = permission;
    }

    /** True without a permission, or when the sender has one of the ';'-separated permissions. */
    public boolean testPermissionSilent(final CommandSender sender) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (sender.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    public boolean register(final CommandMap map) {
        this.commandMap = map;
        return true;
    }

    /** Detaches the command from the map it was registered in; the map's labels stay. */
    public boolean unregister(final CommandMap map) {
        if (commandMap != map) {
            return false;
        }
        commandMap = null;
        return true;
    }
}
