/*
 * Wraps one Bukkit CommandSender for the core. Identity, permission and locale come from Bukkit,
 * and each depends on whether the sender is a Player. Messages go out as Adventure components
 * through the shared BukkitAudiences. Any sender that is not a player reports the name CONSOLE, a
 * null UUID and a null locale.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@link Sender} backed by a Bukkit {@link CommandSender}; any sender that is not a player counts
 *  as the console. {@link BukkitPlayer} extends it for players. */
class BukkitSender implements Sender {

    /**
     * Package-visible so BukkitPlayer and other classes in this package can reach the underlying
     * Bukkit object directly.
     */
    final CommandSender sender;
    /** Read directly by BukkitPlayer for titles and the action bar. */
    final BukkitAudiences audiences;

    BukkitSender(CommandSender sender, BukkitAudiences audiences) {
        this.sender = sender;
        this.audiences = audiences;
    }

    @Override
    public String name() {
        return sender instanceof Player ? sender.getName() : "CONSOLE";
    }

    @Override
    public UUID uniqueId() {
        // null for every non-player sender, as Sender.isPlayer() relies on.
        return sender instanceof Player ? ((Player) sender).getUniqueId() : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Bukkit resolves unset permissions itself (plugin.yml defaults, op for undeclared ones).
        return sender.hasPermission(permission);
    }

    @Override
    public void sendMessage(Component message) {
        // audiences.sender(sender) wraps this sender as an Adventure audience, which delivers the
        // component. Callers therefore never build Bukkit text themselves.
        audiences.sender(sender).sendMessage(message);
    }

    @Override
    public Locale locale() {
        // null for the console and wherever the server exposes no client locale.
        return sender instanceof Player ? BukkitCompat.locale((Player) sender) : null;
    }
}
