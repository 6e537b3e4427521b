package de.sysabex.staffcore.core.platform;

import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.Locale;
import java.util.UUID;

/**
 * Anything StaffCore can address on a platform, the console or a player.
 */
public interface Sender {

    /** A name for display and logs, player name or {@code CONSOLE}. */
    String name();

    /** The sender's UUID, or {@code null} for the console. */
    UUID uniqueId();

    /** Whether this sender is a player rather than the console. */
    default boolean isPlayer() {
        // Being a player is decided by having a UUID alone. An implementation must return null
        // from uniqueId() for the console and a non-null value for every player.
        return uniqueId() != null;
    }

    /** Whether this sender holds a permission node. */
    boolean hasPermission(String permission);

    /**
     * Whether this sender holds a permission node, with {@code defaultValue} as the answer when
     * nothing decides it. Falls back to {@link #hasPermission(String)} where the platform cannot make
     * the distinction.
     */
    default boolean hasPermission(final String permission, final boolean defaultValue) {
        // This fallback ignores defaultValue, so an undecided node gets whatever the one-argument
        // check answers. Platforms that can tell the two cases apart override this method.
        return hasPermission(permission);
    }

    /** Sends a chat message to this sender. */
    void sendMessage(Component message);

    /** The sender's locale, or {@code null} when the platform does not know. */
    Locale locale();
}
