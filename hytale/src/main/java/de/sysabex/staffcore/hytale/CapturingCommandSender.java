/*
 * Acts as the sender for console command lines run from the web console. Each message sent to it
 * is turned into plain text and passed to the output consumer one line at a time. It reports a
 * fixed name and UUID, and both permission overloads answer true.
 */
package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A command sender that collects the output of a console command line by line, so the web console
 * can show it.
 */
final class CapturingCommandSender implements CommandSender {

    /**
     * Name-based UUID derived from a fixed string, so the same ID comes back on every call and in
     * every run.
     */
    private static final UUID ID = UUID.nameUUIDFromBytes("StaffCore web console".getBytes(StandardCharsets.UTF_8));

    private final Consumer<String> output;

    CapturingCommandSender(final Consumer<String> output) {
        this.output = output;
    }

    @Override
    public void sendMessage(final Message message) {
        // A message such as "a\nb" reaches the consumer as two calls, "a" then "b"; split drops
        // trailing empty strings, so a final newline adds no empty line.
        for (final String line : HytaleText.plain(message).split("\n")) {
            this.output.accept(line);
        }
    }

    public String getUsername() {
        return "StaffCore";
    }

    @Override
    public UUID getUuid() {
        return ID;
    }

    @Override
    public boolean hasPermission(final String permission) {
        return true;
    }

    @Override
    public boolean hasPermission(final String permission, final boolean defaultValue) {
        return true;
    }
}
