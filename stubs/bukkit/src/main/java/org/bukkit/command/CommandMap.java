// Stand-in for the Bukkit API (org.bukkit.command.CommandMap), only the members StaffCore calls.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {

    /** Registers the name and aliases, plain where still free and always as fallbackPrefix:name. */
    boolean register(String fallbackPrefix, Command command);

    /** Runs a command line (without a leading slash); false when no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine);

    /** Completions for a partial command line (without a leading slash). */
    List<String> tabComplete(CommandSender sender, String commandLine);
}
