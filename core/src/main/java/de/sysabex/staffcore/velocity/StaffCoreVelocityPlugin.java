/*
 * Velocity entry point that builds the platform adapter and the StaffCore runtime when the proxy
 * initializes, and tears them down at shutdown. Initialization wires the no-permission reply to
 * the runtime's message service, enables the runtime, and only on success stores it and registers
 * the event listener. The runtime field stays null after a failed start, so shutdown skips all
 * cleanup.
 */
package de.sysabex.staffcore.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.StartupException;

import java.nio.file.Path;

import org.slf4j.Logger;

public final class StaffCoreVelocityPlugin {

    private final ProxyServer proxy;
    private final VelocityLogger logger;
    private final Path dataDirectory;

    private StaffCoreRuntime runtime;

    @Inject
    public StaffCoreVelocityPlugin(
        final ProxyServer proxy,
        final Logger logger,
        @DataDirectory final Path dataDirectory
    ) {
        this.proxy = proxy;
        // The SLF4J logger is wrapped once here, so the platform and the startup error report
        // share the same PluginLogger.
        this.logger = new VelocityLogger(logger);
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(final ProxyInitializeEvent event) {
        final VelocityPlatform platform = new VelocityPlatform(this, this.proxy, this.logger, this.dataDirectory);
        final StaffCoreRuntime current = new StaffCoreRuntime(platform);

        // The handler captures the local runtime, because the runtime field is still null at this
        // point and is only set after enable succeeds.
        platform.commands().noPermissionHandler(
            sender -> current.messageService().send(sender, "core", "general.no-permission")
        );

        try {
            current.enable();
        } catch (final StartupException ex) {
            this.logger.error("StaffCore could not start: " + ex.getMessage(), ex.getCause());
            // After a failed enable, disable is still called on that runtime before returning. The
            // field stays null, so no listener is registered and shutdown does nothing.
            current.disable();
            return;
        }

        this.runtime = current;
        this.proxy.getEventManager().register(this, new VelocityListener(current.playerEvents()));
    }

    @Subscribe
    public void onProxyShutdown(final ProxyShutdownEvent event) {
        if (this.runtime != null) {
            // Listeners are removed before disable, so no login, join or quit events reach a
            // runtime that is being torn down.
            this.proxy.getEventManager().unregisterListeners(this);
            this.runtime.disable();
            this.runtime = null;
        }
    }
}
