// Stand-in for the Velocity API (com.velocitypowered.api.command.CommandManager), only what StaffCore uses.
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String name);

    void register(CommandMeta meta, Command command);

    void unregister(CommandMeta meta);

    /** Runs the command line (no leading slash); completes with whether a command ran. */
    CompletableFuture<Boolean> executeAsync(CommandSource source, String commandLine);
}
