// Stand-in for the Velocity proxy's command manager (com.velocitypowered.api.command.CommandManager).
package de.sysabex.staffcore.standin.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

final class Commands implements CommandManager {

    private record Registered(CommandMeta meta, SimpleCommand command) { }

    private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation { }

    /** Name and every alias, lower case. */
    private final Map<String, Registered> byAlias = new ConcurrentHashMap<>();

    @Override
    public CommandMeta.Builder metaBuilder(final String name) {
        return new CommandMeta.Builder(name);
    }

    @Override
    public void register(final CommandMeta meta, final Command command) {
        for (final String alias : meta.getAliases()) {
            // Every command is cast to SimpleCommand, so registering a BrigadierCommand or
            // RawCommand fails here with a ClassCastException, though Velocity accepts them.
            this.byAlias.put(alias.toLowerCase(Locale.ROOT), new Registered(meta, (SimpleCommand) command));
        }
    }

    @Override
    public void unregister(final CommandMeta meta) {
        this.byAlias.values().removeIf(registered -> registered.meta() == meta);
    }

    @Override
    public CompletableFuture<Boolean> executeAsync(final CommandSource source, final String commandLine) {
        return CompletableFuture.supplyAsync(() -> execute(source, commandLine));
    }

    /** A command the source may not use is hidden from it, as if it did not exist. */
    boolean execute(final CommandSource source, final String commandLine) {
        final String[] words = commandLine.trim().split("\\s+");
        final Registered registered = this.byAlias.get(words[0].toLowerCase(Locale.ROOT));
        final Invocation invocation = new Invocation(source, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (registered == null || !registered.command().hasPermission(invocation)) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        registered.command().execute(invocation);
        return true;
    }
}
