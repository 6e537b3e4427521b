// Stand-in for the Hytale server API (CommandContext), only the members StaffCore calls.
package com.hypixel.hytale.server.core.command.system;

/** One execution of a command: who ran it and the whole line they typed. */
public final class CommandContext {

    private final CommandSender sender;
    private final String input;

    CommandContext(final CommandSender sender, final String input) {
        this.sender = sender;
        this.input = input;
    }

    public CommandSender sender() {
        return this.sender;
    }

    public String getInputString() {
        return this.input;
    }
}
