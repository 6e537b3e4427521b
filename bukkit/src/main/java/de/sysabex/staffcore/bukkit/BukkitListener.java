/*
 * Bridges Bukkit player events to the core PlayerEvents dispatcher, wrapping each Bukkit player
 * through the platform. The login check is consulted only while earlier listeners still allow the
 * login, and a denial kicks with the core message rendered as legacy text. Join and quit are
 * reported at MONITOR, after other listeners have run, and a ping may replace the MOTD.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.core.event.ServerListPing;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;

/** Translates Bukkit player events to {@link PlayerEvents}. The login gate runs on the async
 *  pre-login path; chat is cancelled when the chat handlers reject the message. */
public final class BukkitListener implements Listener {

    private final PlayerEvents events;
    private final BukkitPlatform platform;

    BukkitListener(PlayerEvents events, BukkitPlatform platform) {
        this.events = events;
        this.platform = platform;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // A login already denied by an earlier listener is neither re-checked nor reported to the
        // core.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        LoginResult result = events.fireLogin(new LoginAttempt(
                event.getUniqueId(), event.getName(),
                event.getAddress() == null ? "unknown" : event.getAddress().getHostAddress()));
        if (!result.allowed()) {
            // Every core denial uses the KICK_BANNED result, whatever its reason.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, BukkitPlayer.legacy(result.message()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        events.fireJoin(platform.wrap(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        events.fireQuit(platform.wrap(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(ServerListPingEvent event) {
        ServerListPing ping = events.firePing();
        // A null MOTD leaves the server's own MOTD unchanged.
        if (ping.motd() != null) event.setMotd(BukkitPlayer.legacy(ping.motd()));
    }

    /**
     * LOWEST runs ahead of most other chat listeners, and ignoreCancelled skips messages that are
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!events.fireChat(platform.wrap(event.getPlayer()), event.getMessage())) event.setCancelled(true);
    }
}
