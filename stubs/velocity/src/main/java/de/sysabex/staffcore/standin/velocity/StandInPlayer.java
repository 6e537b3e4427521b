// Stand-in for a player connected to the Velocity proxy (com.velocitypowered.api.proxy.Player);
// it has no connection, so what it receives is printed.
package de.sysabex.staffcore.standin.velocity;

import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

final class StandInPlayer implements Player {

    private final StandInProxy proxy;
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    /** Set nodes only; a node not in here is UNDEFINED. */
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    StandInPlayer(final StandInProxy proxy, final String name, final String ip) {
        this.proxy = proxy;
        this.name = name;
        // Offline-mode ids: the same name always gets the same id.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // ip must be an address literal; no name lookup is wanted here.
        this.address = new InetSocketAddress(ip, 25565);
    }

    Map<String, Boolean> permissions() {
        return this.permissions;
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public String getUsername() {
        return this.name;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return this.address;
    }

    @Override
    public Locale getEffectiveLocale() {
        // Always US English here, while Velocity reports the locale the client sent or one set for
        // the player.
        return Locale.US;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        // The stand-in has no backend servers.
        return Optional.empty();
    }

    @Override
    public void disconnect(final Component reason) {
        this.proxy.leave(this, "[kicked " + this.name + "] " + StandInProxy.plain(reason));
    }

    @Override
    public void sendMessage(final Component message) {
        this.proxy.print("[to " + this.name + "] " + StandInProxy.plain(message));
    }

    @Override
    public Tristate getPermissionValue(final String permission) {
        final Boolean value = this.permissions.get(permission);
        return value == null ? Tristate.UNDEFINED : value ? Tristate.TRUE : Tristate.FALSE;
    }
}
