/*
 * Wraps a cancellable player event for a command line, stored without its leading slashes.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class CommandEvent extends PlayerGameEvent {

    private final String command;

    public CommandEvent(PlatformPlayer player, String command) {
        super(player, true);
        // A null command becomes an empty string, and the loop strips every leading slash, so
        // "//tp a" is stored as "tp a".
        String line = command == null ? "" : command;
        while (line.startsWith("/")) {
            line = line.substring(1);
        }
        this.command = line;
    }

    public String command() {
        return command;
    }
}
