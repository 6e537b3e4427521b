/*
 * Bridges Bukkit API that differs between server versions: a player's locale and the list of
 * online players. Reflective methods are resolved lazily and kept in static volatile fields; the
 * locale methods are resolved once under a lock, while the online-player fallback is resolved only
 * after the direct call fails to link.
 */
package de.sysabex.staffcore.bukkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

// Reflective access to Bukkit API that differs between server versions
final class BukkitCompat {

    /**
     * Filled on the first fallback call and reused after that.
     */
    private static volatile Method legacyOnlinePlayers;
    private static volatile Method playerLocale;
    private static volatile Method spigotLocale;
    /**
     * Written after the method fields, so a thread that reads true through this volatile field
     * also sees the resolved methods.
     */
    private static volatile boolean localeResolved;

    private BukkitCompat() {
    }

    // The player's locale through Player#getLocale() or, failing that, Player.Spigot#getLocale();
    // null if neither exists or the call fails
    static Locale locale(Player player) {
        // Checked without the lock on every call; resolveLocaleMethods checks again under the
        // lock.
        if (!localeResolved) {
            resolveLocaleMethods();
        }
        try {
            String raw = playerLocale != null
                    ? (String) playerLocale.invoke(player)
                    : spigotLocale != null
                        ? (String) spigotLocale.invoke(player.spigot())
                        : null;
            return parseLocale(raw);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    // Accepts "en_GB", "en-GB" or a bare "de"
    static Locale parseLocale(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        // Split limit 3 keeps any variant out of the country part; "en-gb" yields en_GB, "DE"
        // yields de, and "en_GB_x" drops "x".
        String[] parts = raw.trim().replace('-', '_').split("_", 3);
        return parts.length == 1
                ? new Locale(parts[0].toLowerCase(Locale.ROOT))
                : new Locale(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT));
    }

    private static synchronized void resolveLocaleMethods() {
        if (localeResolved) {
            return;
        }
        try {
            // Player.Spigot is only tried when Player itself has no getLocale.
            playerLocale = Player.class.getMethod("getLocale");
        } catch (NoSuchMethodException | LinkageError noPlayerLocale) {
            try {
                spigotLocale = Class.forName("org.bukkit.entity.Player$Spigot").getMethod("getLocale");
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError noLocaleAtAll) {
                // no locale method at all: locale() returns null
            }
        }
        // Set even when neither method exists, so resolution is never retried.
        localeResolved = true;
    }

    // Bukkit.getOnlinePlayers() returns a Collection; where it returns Player[], it is called reflectively
    @SuppressWarnings("unchecked")
    static List<Player> onlinePlayers() {
        try {
            // This call links against the Collection-returning signature; a server whose method
            // returns Player[] fails linking with NoSuchMethodError.
            return new ArrayList<>(Bukkit.getOnlinePlayers());
        } catch (NoSuchMethodError olderServer) {
            try {
                Method method = legacyOnlinePlayers;
                if (method == null) {
                    // Looking the method up by name finds whichever return type the running server
                    // has.
                    method = Bukkit.class.getMethod("getOnlinePlayers");
                    legacyOnlinePlayers = method;
                }
                Object result = method.invoke(null);
                if (result instanceof Player[]) {
                    return new ArrayList<>(Arrays.asList((Player[]) result));
                }
                Collection<? extends Player> players = (Collection<? extends Player>) result;
                return new ArrayList<>(players);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot list online players", ex);
            }
        }
    }

}
