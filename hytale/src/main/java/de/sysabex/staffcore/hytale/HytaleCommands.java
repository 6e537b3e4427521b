package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistration;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.platform.CommandRegistrar;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Registers StaffCore commands with Hytale's command registry. Permissions are checked against the
 * wrapped sender, for players and the console alike.
 */
final class HytaleCommands implements CommandRegistrar {

    private final HytalePlatform platform;
    private final JavaPlugin plugin;
    private final List<CommandRegistration> registered = new ArrayList<>();
    /**
     * The default handler does nothing, so denied senders see no message until one is set. The
     * field is volatile so a handler set on another thread is seen by later executions.
     */
    private volatile Consumer<Sender> noPermissionHandler = sender -> {};

    HytaleCommands(final HytalePlatform platform, final JavaPlugin plugin) {
        this.platform = platform;
        this.plugin = plugin;
    }

    void noPermissionHandler(final Consumer<Sender> handler) {
        this.noPermissionHandler = handler;
    }

    @Override
    public synchronized void register(final StaffCommand command) {
        // Only non-null registrations are kept, since those are the only ones unregisterAll can
        // undo.
        final CommandRegistration registration = this.plugin.getCommandRegistry().registerCommand(new Wrapped(command));
        if (registration != null) {
            this.registered.add(registration);
        }
    }

    @Override
    public synchronized void unregisterAll() {
        for (final CommandRegistration registration : this.registered) {
            // A failing unregister is logged at debug level and does not stop the others. The list
            // is cleared afterwards either way, so a second call retries nothing.
            try {
                registration.unregister();
            } catch (final RuntimeException ex) {
                this.platform.logger().debug("Could not unregister a command: " + ex);
            }
        }
        this.registered.clear();
    }

    /**
     * Splits the input into arguments. The input is the whole line, for example
     * {@code /feed Steve}, so the command name is dropped and every remaining word is an argument.
     */
    static String[] arguments(final String input) {
        // Example: "/feed  Steve now " becomes "feed  Steve now" and then {"Steve", "now"}. Null,
        // blank or "/feed" alone gives an empty array.
        String trimmed = input == null ? "" : input.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        // Any whitespace ends the command name, not only a space, so a tab also separates it.
        final int space = indexOfWhitespace(trimmed);
        if (space < 0) {
            return new String[0]; // no arguments
        }
        // The rest is trimmed before splitting, otherwise leading whitespace would yield an empty
        // first argument.
        final String rest = trimmed.substring(space).trim();
        return rest.isEmpty() ? new String[0] : rest.split("\\s+");
    }

    private static int indexOfWhitespace(final String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The Hytale command wrapping one StaffCore command.
     */
    private final class Wrapped extends AbstractCommand {

        private final StaffCommand command;

        private Wrapped(final StaffCommand command) {
            // A null description is passed on as "" to the superclass.
            super(command.name(), command.description() == null ? "" : command.description());
            this.command = command;
            // Arguments are parsed from the raw input line.
            setAllowsExtraArguments(true);
            if (!command.aliases().isEmpty()) {
                addAliases(command.aliases().toArray(new String[0]));
            }
            // A command with a permission and no declared default requires that permission; a
            // command with a declared default is open to everyone here and checked on execution.
            final String permission = command.permission();
            if (permission != null && !command.permissionDefault()) {
                requirePermission(permission);
            } else {
                requireNoPermission();
            }
        }

        protected CompletableFuture<Void> execute(final CommandContext context) {
            // A fresh wrapper is made for every execution; no sender object is kept between calls.
            final Sender sender = HytaleCommands.this.platform.wrap(context.sender());
            final String permission = this.command.permission();
            // A command with a declared default is left open to everyone by requireNoPermission, so it
            // must be checked against that default here instead.
            if (permission != null && !sender.hasPermission(permission, this.command.permissionDefault())) {
                // The handler field is read on each denial, so a replaced handler applies to the
                // next one.
                HytaleCommands.this.noPermissionHandler.accept(sender);
                return CompletableFuture.completedFuture(null);
            }
            try {
                // An exception from the command is logged and not passed on, so the returned
                // future always completes normally.
                this.command.execute(new CommandInvocation(sender, this.command.name(),
                        arguments(context.getInputString())));
            } catch (final RuntimeException ex) {
                HytaleCommands.this.platform.logger().error("Error in command /" + this.command.name(), ex);
            }
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public String toString() {
            return "StaffCore /" + this.command.name() + " " + Arrays.toString(this.command.aliases().toArray());
        }
    }
}
