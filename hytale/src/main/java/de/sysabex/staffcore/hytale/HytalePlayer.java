package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Locale;
import java.util.UUID;

/** A Hytale player, the typed companion of {@link HytaleSender} for online players. */
final class HytalePlayer extends HytaleSender implements PlatformPlayer {

    private final PlayerRef player;

    HytalePlayer(final HytalePlatform platform, final PlayerRef player) {
        super(platform, player);
        this.player = player;
    }

    @Override
    public String name() {
        return this.player.getUsername();
    }

    @Override
    public UUID uniqueId() {
        return this.player.getUuid();
    }

    @Override
    public String address() {
        // The PacketHandler is the live connection; without one the address is unknown.
        final PacketHandler handler = this.player.getPacketHandler();
        return handler == null ? null : hostAddress(handler.getChannel().remoteAddress());
    }

    /** Prefers the resolved host address, falling back to the host string or the address text. */
    static String hostAddress(final SocketAddress address) {
        if (address instanceof InetSocketAddress inet) {
            return inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
        }
        return address == null ? null : String.valueOf(address);
    }

    @Override
    public void kick(final Component reason) {
        final PacketHandler handler = this.player.getPacketHandler();
        // With no live connection, kick does nothing.
        if (handler != null) {
            handler.disconnect(HytaleText.toMessage(reason));
        }
    }

    @Override
    public Locale locale() {
        final String language = this.player.getLanguage();
        // Example: "en_US" becomes "en-US" and then Locale en_US. A null or empty language gives
        // null.
        return language == null || language.isEmpty() ? null : Locale.forLanguageTag(language.replace('_', '-'));
    }

    @Override
    public boolean isOnline() {
        // A PlayerRef can outlive the connection, so both checks run.
        return this.player.isValid()
                && Universe.get().getPlayer(this.player.getUuid()) != null;
    }

    @Override
    public Object handle() {
        return this.player;
    }
}
