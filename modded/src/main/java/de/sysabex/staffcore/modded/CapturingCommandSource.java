/*
 * Implements Minecraft's CommandSource so that a dispatched command's replies go to a String
 * consumer instead of a player or the log; the caller supplies the consumer and keeps what it
 * collects.
 */
package de.sysabex.staffcore.modded;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;

/**
 * Command source for console dispatch: every line of output goes to the consumer as plain text,
 * and nothing is echoed to operators.
 */
final class CapturingCommandSource implements CommandSource {

    private final Consumer<String> output;

    CapturingCommandSource(Consumer<String> output) {
        this.output = output;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // One consumer call per line, so multi-line output reads the same as the console shows it.
        for (String line : message.getString().split("\n")) {
            output.accept(line);
        }
    }

    @Override
    public boolean acceptsSuccess() {
        // Both success and failure replies are accepted, so errors such as usage messages are
        // captured too.
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }
}
