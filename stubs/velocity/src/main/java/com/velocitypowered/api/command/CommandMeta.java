// Stand-in for the Velocity API (com.velocitypowered.api.command.CommandMeta), only what StaffCore uses.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A command's name and its aliases. */
public final class CommandMeta {

    private final List<String> aliases;

    private CommandMeta(final List<String> aliases) {
        this.aliases = Collections.unmodifiableList(aliases);
    }

    /** The name first, then the aliases. */
    public List<String> getAliases() {
        return this.aliases;
    }

    public static final class Builder {

        private final List<String> aliases = new ArrayList<>();

        public Builder(final String name) {
            this.aliases.add(name);
        }

        public Builder aliases(final String... aliases) {
            this.aliases.addAll(List.of(aliases));
            return this;
        }

        /** The stand-in does not track which plug-in owns a command. */
        public Builder plugin(final Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(new ArrayList<>(this.aliases));
        }
    }
}
