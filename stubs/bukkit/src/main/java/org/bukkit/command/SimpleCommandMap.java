// Stand-in for the Bukkit API (org.bukkit.command.SimpleCommandMap): the server's command map,
// keeping every label (plain, alias and prefixed) in knownCommands as StaffCore expects.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Label completions here lack the leading slash Bukkit adds for players, and an exception from
 * execute leaves dispatch as it is, where Bukkit wraps it in a CommandException.
 */
public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(final String fallbackPrefix, final Command command) {
        final String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        final boolean plain = add(command.getName(), prefix, command);
        for (String alias : command.getAliases()) {
            add(alias, prefix, command);
        }
        command.register(this);
        return plain;
    }

    private boolean add(final String label, final String prefix, final Command command) {
        final String key = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + key, command);
        return knownCommands.putIfAbsent(key, command) == null;
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    public Command getCommand(final String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(final CommandSender sender, final String commandLine) {
        final String[] parts = commandLine.trim().split(" +");
        final Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public List<String> tabComplete(final CommandSender sender, final String commandLine) {
        final int space = commandLine.indexOf(' ');
        if (space < 0) {
            final List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                if (entry.getKey().startsWith(commandLine.toLowerCase(Locale.ROOT))
                        && entry.getValue().testPermissionSilent(sender)) {
                    labels.add(entry.getKey());
                }
            }
            labels.sort(null);
            return labels;
        }
        final Command command = getCommand(commandLine.substring(0, space));
        if (command == null) {
            return new ArrayList<>();
        }
        // A trailing space starts a new, empty argument.
        final String[] args = commandLine.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, commandLine.substring(0, space), args);
    }
}
