/*
 * Bridges Hytale player events to the core's PlayerEvents bus. register subscribes one handler per
 * event type. Each handler fetches the bus from the supplier on every call and does nothing while
 * it is null, then forwards a login attempt, a join, a quit or a chat message. Only the login and
 * chat handlers act on the core's answer: they cancel the Hytale event when the core refuses it,
 * and they log failures instead of letting them reach the server.
 */
package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;

import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.event.PlayerEvents;

import java.util.function.Supplier;

/**
 * Wires the Hytale server events to the shared player events of the core.
 */
final class HytaleListener {

    private final HytalePlatform platform;
    /**
     * A supplier rather than a fixed bus, so handlers always use whichever bus is current and skip
     * events while there is none.
     */
    private final Supplier<PlayerEvents> events;

    HytaleListener(final HytalePlatform platform, final Supplier<PlayerEvents> events) {
        this.platform = platform;
        this.events = events;
    }

    void register(final EventRegistry registry) {
        registry.register(PlayerSetupConnectEvent.class, this::onSetupConnect);
        registry.register(PlayerConnectEvent.class, this::onConnect);
        registry.register(PlayerDisconnectEvent.class, this::onDisconnect);
        // Chat is registered as an async global listener: the handler is chained onto the event's
        // future and returns the same event, so later stages still receive it.
        registry.registerAsyncGlobal(PlayerChatEvent.class, future -> future.thenApply(event -> {
            onChat(event);
            return event;
        }));
    }

    void onSetupConnect(final PlayerSetupConnectEvent event) {
        final PlayerEvents bus = this.events.get();
        // An attempt that another listener has already cancelled is left alone, so the core is not
        // asked about it.
        if (bus == null || event.isCancelled()) {
            return;
        }
        try {
            final PacketHandler handler = event.getPacketHandler();
            final String address = handler == null ? null
                    : HytalePlayer.hostAddress(handler.getChannel().remoteAddress());
            final LoginResult result = bus.fireLogin(new LoginAttempt(event.getUuid(), event.getUsername(), address));
            // On a refusal the kick reason is set from the core's message before the connection is
            // cancelled.
            if (!result.allowed()) {
                event.setReason(HytaleText.toMessage(result.message()));
                event.setCancelled(true);
            }
        } catch (final RuntimeException | LinkageError ex) {
            this.platform.logger().error("Login check failed for " + event.getUsername(), ex);
        }
    }

    void onConnect(final PlayerConnectEvent event) {
        final PlayerEvents bus = this.events.get();
        if (bus != null) {
            bus.fireJoin(new HytalePlayer(this.platform, event.getPlayerRef()));
        }
    }

    void onDisconnect(final PlayerDisconnectEvent event) {
        final PlayerEvents bus = this.events.get();
        if (bus != null) {
            bus.fireQuit(new HytalePlayer(this.platform, event.getPlayerRef()));
        }
    }

    void onChat(final PlayerChatEvent event) {
        final PlayerEvents bus = this.events.get();
        if (bus == null || event.isCancelled() || event.getSender() == null) {
            return;
        }
        try {
            // A chat message the core rejects is cancelled.
            if (!bus.fireChat(new HytalePlayer(this.platform, event.getSender()), event.getContent())) {
                event.setCancelled(true);
            }
        } catch (final RuntimeException | LinkageError ex) {
            this.platform.logger().error("Chat check failed", ex);
        }
    }
}
