package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.server.core.command.system.CommandSender;

import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.Locale;
import java.util.UUID;

/**
 * A Hytale command sender, the common base of {@link HytalePlayer} and the console. Permission
 * checks are delegated to {@link CommandSender#hasPermission}.
 */
class HytaleSender implements Sender {

    protected final HytalePlatform platform;
    private final CommandSender sender;

    HytaleSender(final HytalePlatform platform, final CommandSender sender) {
        this.platform = platform;
        this.sender = sender;
    }

    @Override
    public String name() {
        // Every sender wrapped here reports "CONSOLE", including non-console senders that
        // HytalePlatform.wrap could not resolve to an online player.
        return "CONSOLE";
    }

    @Override
    public UUID uniqueId() {
        // Null keeps isPlayer() false for every sender wrapped here; HytalePlayer overrides this
        // with the player's UUID.
        return null;
    }

    @Override
    public boolean hasPermission(final String permission) {
        return this.sender.hasPermission(permission);
    }

    @Override
    public boolean hasPermission(final String permission, final boolean defaultValue) {
        // defaultValue is passed through, so this does not use Sender's fallback that ignores it.
        return this.sender.hasPermission(permission, defaultValue);
    }

    @Override
    public void sendMessage(final Component message) {
        this.sender.sendMessage(HytaleText.toMessage(message));
    }

    @Override
    public Locale locale() {
        // No language is known here; HytalePlayer overrides this with the player's language.
        return null;
    }
}
