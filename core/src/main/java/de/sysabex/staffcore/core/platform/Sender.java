package de.sysabex.staffcore.core.platform;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Anything StaffCore can address on a platform, the console or a player.
 */
public interface Sender {

    /** A name for display and logs, player name or {@code CONSOLE}. */
    String name();

    /**
     * The UUID of the sender. {@code null} for the console.
     */
    UUID uniqueId();

    /** Whether this sender is a player rather than the console. */
    default boolean isPlayer() {
        // Derived only from uniqueId(), so implementations must return null exactly for the
        // console.
        return uniqueId() != null;
    }

    /** Whether this sender holds a permission node. */
    boolean hasPermission(String permission);

    /**
     * Sends a chat message to this sender.
     */
    void sendMessage(Component message);

    /**
     * Locale of the sender, or {@code null} when the platform does not know.
     */
    Locale locale();

    /**
     * Permission check with a default value; the default implementation ignores {@code defaultValue}.
     */
    default boolean hasPermission(String permission, boolean defaultValue) {
        // Implementations that know whether a node is unset should override this to honour
        // defaultValue.
        return hasPermission(permission);
    }
}
