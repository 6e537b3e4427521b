/*
 * Wraps any proxy CommandSender as a core Sender. Non-players report the name "CONSOLE" and a null
 * UUID and locale. Messages go through the platform's Adventure audiences. BungeePlayer extends
 * it, and the command registrar subclasses it to capture messages.
 */
package de.sysabex.staffcore.bungee;

import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.Locale;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

class BungeeSender implements Sender {

    protected final BungeePlatform platform;
    protected final CommandSender sender;

    BungeeSender(BungeePlatform platform, CommandSender sender) {
        this.platform = platform;
        this.sender = sender;
    }

    @Override
    public String name() {
        // Only players report their own name; every other sender reads as CONSOLE.
        return sender instanceof ProxiedPlayer ? sender.getName() : "CONSOLE";
    }

    @Override
    public UUID uniqueId() {
        return sender instanceof ProxiedPlayer player ? player.getUniqueId() : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    /**
     * An explicit grant always wins, and a false default denies anything not granted. With a true
     * default, only a player with an offline permission service is checked further. There, an
     * explicit false denies, while null or an exception allows. For example, a console with
     * default true is allowed. A player whose check returns false is denied.
     */
    @Override
    public boolean hasPermission(String permission, boolean defaultValue) {
        if (sender.hasPermission(permission)) return true;
        if (!defaultValue) return false;
        var uniqueId = uniqueId();
        var permissions = uniqueId == null ? null : platform.offlinePermissions();
        if (permissions == null) return true;
        try {
            var value = permissions.check(uniqueId, permission);
            return value == null || value;
        } catch (RuntimeException ex) {
            return true;
        }
    }

    @Override
    public void sendMessage(Component message) {
        platform.audiences().sender(sender).sendMessage(message);
    }

    @Override
    public Locale locale() {
        return sender instanceof ProxiedPlayer player ? player.getLocale() : null;
    }
}
