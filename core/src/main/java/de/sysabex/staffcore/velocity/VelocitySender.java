/*
 * Adapts a Velocity CommandSource to the core Sender interface. Name, id and locale come from the
 * Player case, and any other source gets console values. The two-argument permission check reads
 * Velocity's tri-state, so an unset node yields the caller's default instead of false.
 */
package de.sysabex.staffcore.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;

import de.sysabex.staffcore.core.platform.Sender;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * {@link Sender} backed by a Velocity {@link CommandSource}. Any source that is not a {@link Player}
 * is treated as the console.
 */
class VelocitySender implements Sender {

    /**
     * Protected so subclasses, such as the player wrapper, can reach the underlying source.
     */
    protected final CommandSource source;

    VelocitySender(final CommandSource source) {
        this.source = source;
    }

    @Override
    public String name() {
        return this.source instanceof Player player ? player.getUsername() : "CONSOLE";
    }

    @Override
    public UUID uniqueId() {
        // Non-player sources have no id and return null.
        return this.source instanceof Player player ? player.getUniqueId() : null;
    }

    @Override
    public boolean hasPermission(final String permission) {
        return this.source.hasPermission(permission);
    }

    @Override
    public boolean hasPermission(final String permission, final boolean defaultValue) {
        final Tristate value = this.source.getPermissionValue(permission);
        // A node explicitly set to false returns false even when defaultValue is true. Only
        // UNDEFINED uses the default.
        return value == Tristate.UNDEFINED ? defaultValue : value.asBoolean();
    }

    @Override
    public void sendMessage(final Component message) {
        this.source.sendMessage(message);
    }

    @Override
    public Locale locale() {
        // Returns null for non-player sources.
        return this.source instanceof Player player ? player.getEffectiveLocale() : null;
    }
}
