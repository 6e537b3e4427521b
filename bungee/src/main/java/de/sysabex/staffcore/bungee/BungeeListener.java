/*
 * Bridges proxy events to the core's PlayerEvents for logins, server list pings, joins and
 * disconnects. The login check runs on a proxy async thread while the login is held open by an
 * intent. Pings are rewritten only when the core reports a change. Joins and quits pass a fresh
 * BungeePlayer wrapper to the core.
 */
package de.sysabex.staffcore.bungee;

import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.libs.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;

import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class BungeeListener implements Listener {

    private final Plugin plugin;
    private final BungeePlatform platform;
    private final PlayerEvents events;

    BungeeListener(Plugin plugin,
                   BungeePlatform platform,
                   PlayerEvents events) {
        this.plugin = plugin;
        this.platform = platform;
        this.events = events;
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        // A login that another listener already cancelled is not checked and no intent is
        // registered.
        if (event.isCancelled()) return;
        var connection = event.getConnection();
        // The intent keeps the proxy from finishing the login until completeIntent runs. That call
        // is in the finally block, so a failing check still releases the login instead of leaving
        // it stalled.
        event.registerIntent(plugin);
        platform.scheduler().runAsync(() -> {
            try {
                var result = events.fireLogin(new LoginAttempt(connection.getUniqueId(),
                        connection.getName(),
                        BungeePlayer.hostAddress(connection.getSocketAddress())));
                // Only a denial touches the event. The message is converted from an Adventure
                // component to BungeeCord components, so it shows as the kick reason.
                if (!result.allowed()) {
                    event.setReason(new TextComponent(BungeeComponentSerializer.get()
                            .serialize(result.message())));
                    event.setCancelled(true);
                }
            } catch (RuntimeException | LinkageError ex) {
                platform.logger().error("Login check failed for " + connection.getName(), ex);
            } finally {
                event.completeIntent(plugin);
            }
        });
    }

    @EventHandler
    public void onPing(ProxyPingEvent event) {
        var ping = events.firePing();
        var response = event.getResponse();
        // An unchanged result or a missing response leaves the proxy's own ping untouched. Each
        // field below is replaced only when the core supplied it.
        if (!ping.changed() || response == null) return;
        if (ping.motd() != null) {
            response.setDescriptionComponent(new TextComponent(BungeeComponentSerializer.get()
                    .serialize(ping.motd())));
        }
        if (ping.versionText() != null) {
            response.setVersion(new ServerPing.Protocol(BungeePlatform.LEGACY
                    .serialize(ping.versionText()), -1));
        }
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        events.fireJoin(new BungeePlayer(platform, event.getPlayer()));
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        events.fireQuit(new BungeePlayer(platform, event.getPlayer()));
    }
}
