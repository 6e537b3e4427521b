/*
 * Translates Velocity connection and ping events into calls on the shared PlayerEvents bus and
 * writes the returned results back onto the Velocity event. Login is the only handler that runs
 * off the event thread, through an async EventTask, and it only acts when the login has not
 * already been denied. Join and quit wrap the player in a new VelocityPlayer on each call.
 */
package de.sysabex.staffcore.velocity;

import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.server.ServerPing;

import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.core.event.ServerListPing;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Forwards Velocity proxy events to the platform-neutral {@link PlayerEvents} bus.
 */
public final class VelocityListener {

    private final PlayerEvents events;

    VelocityListener(final PlayerEvents events) {
        this.events = events;
    }

    @Subscribe
    public EventTask onLogin(final LoginEvent event) {
        // Returning null means no async work, so a login that is already denied is left as is and
        // the bus is not asked.
        if (!event.getResult().isAllowed()) {
            return null;
        }

        return EventTask.async(() -> {
            // The remote address is reduced to its host string, so the port is dropped.
            final LoginResult result = this.events.fireLogin(new LoginAttempt(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getUsername(),
                event.getPlayer().getRemoteAddress().getAddress().getHostAddress()
            ));
            // Only a denial is written back. An allowed result leaves the event's existing result
            // unchanged.
            if (!result.allowed()) {
                event.setResult(ResultedEvent.ComponentResult.denied(result.message()));
            }
        });
    }

    @Subscribe
    public void onPing(final ProxyPingEvent event) {
        final ServerListPing ping = this.events.firePing();
        if (!ping.changed()) {
            return;
        }

        final ServerPing.Builder builder = event.getPing().asBuilder();
        // A null motd or version text leaves that part of the proxy's ping unchanged.
        if (ping.motd() != null) {
            builder.description(ping.motd());
        }
        if (ping.versionText() != null) {
            // The version name takes a plain string, so the component is flattened with legacy
            // section-sign codes. The protocol number is set to -1.
            builder.version(new ServerPing.Version(-1, LegacyComponentSerializer.legacySection().serialize(ping.versionText())));
        }
        event.setPing(builder.build());
    }

    @Subscribe
    public void onPostLogin(final PostLoginEvent event) {
        this.events.fireJoin(new VelocityPlayer(event.getPlayer()));
    }

    @Subscribe
    public void onDisconnect(final DisconnectEvent event) {
        this.events.fireQuit(new VelocityPlayer(event.getPlayer()));
    }
}
