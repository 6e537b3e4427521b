/*
 * Adapts a non-player command source to the Sender interface: names are passed through (with the
 * console renamed), permission checks go through a static ModdedPlatform helper, messages are
 * converted and then delivered on the server thread, and uniqueId and locale are null.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;

/** {@link Sender} for a command source that is not tied to a UUID. */
class ModdedSender implements Sender {

    /**
     * Protected so subclasses can reach the platform.
     */
    protected final ModdedPlatform platform;
    private final CommandSourceStack source;

    ModdedSender(ModdedPlatform platform, CommandSourceStack source) {
        this.platform = platform;
        this.source = source;
    }

    @Override
    public String name() {
        String name = source.getTextName();
        // The vanilla console source names itself "Server"; it is reported as "CONSOLE".
        return "Server".equals(name) ? "CONSOLE" : name;
    }

    @Override
    public UUID uniqueId() {
        // Callers must treat a null UUID as a source without an identity.
        return null;
    }

    @Override
    public boolean hasPermission(String node) {
        return ModdedPlatform.hasPermission(source, node, false);
    }

    @Override
    public boolean hasPermission(String node, boolean defaultValue) {
        return ModdedPlatform.hasPermission(source, node, defaultValue);
    }

    @Override
    public void sendMessage(Component message) {
        net.minecraft.network.chat.Component text = platform.texts().toNative(message);
        platform.onServerThread(() -> source.sendSystemMessage(text));
    }

    @Override
    public Locale locale() {
        // No client locale exists for such a source; callers must handle null.
        return null;
    }

}
