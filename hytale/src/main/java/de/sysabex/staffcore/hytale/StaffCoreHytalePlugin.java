/*
 * Plugin entry point that connects the Hytale platform adapter to the StaffCore runtime. setup
 * builds the platform and registers the listener before any runtime exists. The listener fetches
 * PlayerEvents through playerEvents, which returns null until start succeeds and again after
 * shutdown. start enables a new runtime and disables it if startup fails. shutdown clears the
 * runtime before disabling it, then releases commands and the scheduler.
 */
package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.StartupException;
import de.sysabex.staffcore.core.event.PlayerEvents;

public class StaffCoreHytalePlugin extends JavaPlugin {
    private HytalePlatform platform;
    /**
     * Volatile so reads through playerEvents see the latest assignment or the cleared null.
     */
    private volatile StaffCoreRuntime runtime;

    public StaffCoreHytalePlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        HytalePluginLogger logger = new HytalePluginLogger(getLogger());
        platform = new HytalePlatform(this, logger, getDataDirectory());
        new HytaleListener(platform, this::playerEvents).register(getEventRegistry());
    }

    @Override
    protected void start() {
        StaffCoreRuntime current = new StaffCoreRuntime(platform);
        // The handler captures the local runtime rather than the field, so it works before the
        // field is assigned.
        platform.commands().noPermissionHandler(sender ->
                current.messageService().send(sender, "core", "general.no-permission"));
        try {
            current.enable();
            // Assigned only after enable succeeds, so the listener never sees a runtime that
            // failed to start.
            this.runtime = current;
        } catch (StartupException ex) {
            platform.logger().error("StaffCore could not start: " + ex.getMessage(), ex.getCause());
            current.disable();
        }
    }

    @Override
    protected void shutdown() {
        StaffCoreRuntime current = this.runtime;
        // Cleared before disable so events arriving during teardown get null instead of a runtime
        // that is shutting down.
        this.runtime = null;
        if (current != null) current.disable();
        if (platform != null) {
            platform.commands().unregisterAll();
            platform.scheduler().shutdown();
        }
    }

    private PlayerEvents playerEvents() {
        StaffCoreRuntime current = this.runtime;
        return current == null ? null : current.playerEvents();
    }
}
