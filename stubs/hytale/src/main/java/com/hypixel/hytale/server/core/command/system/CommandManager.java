// Stand-in for the Hytale server API (CommandManager), only the members StaffCore calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** The server's commands by name and alias. It is also what a plugin's command registry gives. */
public final class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public CommandRegistration registerCommand(final AbstractCommand command) {
        this.commands.put(command.name.toLowerCase(Locale.ROOT), command);
        command.aliases.forEach(alias -> this.commands.put(alias.toLowerCase(Locale.ROOT), command));
        return () -> this.commands.values().removeIf(registered -> registered == command);
    }

    /** Runs a command line, with or without its leading slash. */
    public CompletableFuture<Void> handleCommand(final CommandSender sender, final String line) {
        final String input = line.trim();
        final String label = input.replaceFirst("^/", "").split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        final AbstractCommand command = this.commands.get(label);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + label));
            return CompletableFuture.completedFuture(null);
        }
        try {
            return command.run(sender, input);
        } catch (final RuntimeException ex) {
            return CompletableFuture.failedFuture(ex);
        }
    }
}
