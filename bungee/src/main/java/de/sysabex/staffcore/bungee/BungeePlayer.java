/*
 * Player form of BungeeSender, wrapping a ProxiedPlayer for identity, address, kicks, titles and
 * the current backend server. Titles go through the platform's Adventure audiences, while kick
 * reasons are converted to BungeeCord components. A wrapper holds nothing but the player, and the
 * platform and listener create new ones per call or event.
 */
package de.sysabex.staffcore.bungee;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;
import de.sysabex.staffcore.libs.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import de.sysabex.staffcore.libs.kyori.adventure.title.Title;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

final class BungeePlayer extends BungeeSender implements PlatformPlayer {

    private final ProxiedPlayer player;

    BungeePlayer(BungeePlatform platform, ProxiedPlayer player) {
        super(platform, player);
        this.player = player;
    }

    @Override
    public UUID uniqueId() {
        return player.getUniqueId();
    }

    @Override
    public String address() {
        return hostAddress(player.getSocketAddress());
    }

    static String hostAddress(SocketAddress address) {
        if (address instanceof InetSocketAddress inet) {
            return inet.getAddress() != null
                    ? inet.getAddress().getHostAddress()
                    : inet.getHostString();
        }
        return String.valueOf(address);
    }

    @Override
    public void kick(Component reason) {
        player.disconnect(BungeeComponentSerializer.get().serialize(reason));
    }

    @Override
    public void showTitle(Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        // Ticks become milliseconds at 50 ms each, so 20 ticks is 1000 ms. The long multiply
        // avoids int overflow on large tick counts.
        platform.audiences().player(player).showTitle(Title.title(
                title, subtitle,
                Title.Times.times(Duration.ofMillis(fadeInTicks * 50L),
                        Duration.ofMillis(stayTicks * 50L),
                        Duration.ofMillis(fadeOutTicks * 50L))));
    }

    @Override
    public void clearTitle() {
        platform.audiences().player(player).clearTitle();
    }

    @Override
    public String currentServer() {
        // Null while the player is not connected to a backend server.
        var server = player.getServer();
        return server == null ? null : server.getInfo().getName();
    }

    @Override
    public Object handle() {
        return player;
    }
}
