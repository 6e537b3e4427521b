// Stand-in for the Hytale server API (AbstractCommand), only the members StaffCore calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A command: its name, aliases and required permission; the server checks both before execute. */
public abstract class AbstractCommand {

    final String name;
    final List<String> aliases = new ArrayList<>();
    private String permission;
    private boolean allowsExtraArguments;

    protected AbstractCommand(final String name, final String description) {
        this.name = name;
    }

    public void setAllowsExtraArguments(final boolean allowsExtraArguments) {
        this.allowsExtraArguments = allowsExtraArguments;
    }

    public void addAliases(final String... aliases) {
        this.aliases.addAll(List.of(aliases));
    }

    public void requirePermission(final String permission) {
        this.permission = permission;
    }

    public void requireNoPermission() {
        this.permission = null;
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    CompletableFuture<Void> run(final CommandSender sender, final String input) {
        if (this.permission != null && !sender.hasPermission(this.permission)) {
            sender.sendMessage(Message.raw("You do not have permission to use /" + this.name + "."));
        } else if (!this.allowsExtraArguments && input.trim().split("\\s+").length > 1) {
            sender.sendMessage(Message.raw("Too many arguments for /" + this.name + "."));
        } else {
            return execute(new CommandContext(sender, input));
        }
        return CompletableFuture.completedFuture(null);
    }
}
