/*
 * Fixed record of one command call: the sender, the label and the argument array. The array is
 * copied on the way in and on the way out, so callers cannot change it.
 */
package de.sysabex.staffcore.core.command;

import de.sysabex.staffcore.core.platform.Sender;

import java.util.Arrays;

public final class CommandInvocation {

    private final Sender sender;
    private final String label;
    private final String[] args;

    public CommandInvocation(Sender sender, String label, String[] args) {
        this.sender = sender;
        this.label = label;
        this.args = args == null ? new String[0] : args.clone();
    }

    public Sender sender() {
        return this.sender;
    }

    public String label() {
        return this.label;
    }

    public String[] args() {
        return this.args.clone();
    }

    public int argCount() {
        return this.args.length;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public String arg(int index) {
        return index >= 0 && index < this.args.length ? this.args[index] : null;
    }

    /**
     * Drops leading arguments for subcommand dispatch. For example, [mute, player, 1h] shifted by
     * 1 becomes [player, 1h], and a count beyond the length yields an empty array.
     */
    public CommandInvocation shift(int count) {
        final int from = Math.min(count, this.args.length);
        return new CommandInvocation(this.sender, this.label, Arrays.copyOfRange(this.args, from, this.args.length));
    }
}
