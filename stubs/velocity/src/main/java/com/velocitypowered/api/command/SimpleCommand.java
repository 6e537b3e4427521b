// Stand-in for the Velocity API (com.velocitypowered.api.command.SimpleCommand), only what StaffCore uses.
package com.velocitypowered.api.command;

import java.util.List;

/** A command that gets the whole argument line split at spaces. */
public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    /** A source without permission does not see the command at all. */
    default boolean hasPermission(final Invocation invocation) {
        return true;
    }

    default List<String> suggest(final Invocation invocation) {
        return List.of();
    }

    interface Invocation {

        CommandSource source();

        /** The name or alias that was typed. */
        String alias();

        String[] arguments();
    }
}
