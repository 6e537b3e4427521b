package de.sysabex.staffcore.core.platform;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Plattformneutraler Empfänger von Befehlsausgaben – Server-Konsole oder
 * Spieler. Der Kern kennt keine platform-klassen.
 */
public interface Sender {

    String name();

    /**
     * The UUID of the sender. {@code null} for the console.
     */
    UUID uniqueId();

    default boolean isPlayer() {
        // Derived only from uniqueId(), so implementations must return null exactly for the
        // console.
        return uniqueId() != null;
    }

    boolean hasPermission(String permission);

    /**
     * Sendet eine Nachricht.
     */
    void sendMessage(Component message);

    /**
     * Locale of the sender.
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
