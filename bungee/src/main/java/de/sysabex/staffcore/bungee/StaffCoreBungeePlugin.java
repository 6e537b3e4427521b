/*
 * Plugin entry point. On enable it builds the logger, audiences, platform and runtime and links
 * the platform to the runtime. It installs the no-permission message, and registers the event
 * listener only after the runtime enables. On disable it unregisters listeners and commands, then
 * shuts down the runtime and audiences.
 */
package de.sysabex.staffcore.bungee;

import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.StartupException;
import de.sysabex.staffcore.libs.kyori.adventure.platform.bungeecord.BungeeAudiences;

import net.md_5.bungee.api.plugin.Plugin;

public class StaffCoreBungeePlugin extends Plugin {

    private BungeeAudiences audiences;
    private StaffCoreRuntime runtime;

    @Override
    public void onEnable() {
        var logger = new BungeeLogger(getLogger());
        audiences = BungeeAudiences.create(this);
        var platform = new BungeePlatform(this, getProxy(), audiences, logger, getDataFolder().toPath());
        var current = new StaffCoreRuntime(platform);
        // Attached before enable, so offline permission lookups made while enabling already see
        // the runtime.
        platform.attach(current);
        // Denied commands answer with the core's general no-permission message.
        platform.commands().noPermissionHandler(sender -> current.messageService()
                .send(sender, "core", "general.no-permission"));
        try {
            current.enable();
            // The field is set only after a successful enable. A failed runtime is disabled in the
            // catch below, not again by onDisable.
            runtime = current;
            // Registered last, so login and ping events never reach a core that failed to start.
            getProxy().getPluginManager().registerListener(this, new BungeeListener(this, platform, current.playerEvents()));
        } catch (StartupException ex) {
            logger.error("StaffCore could not start: " + ex.getMessage(), ex.getCause());
            current.disable();
        }
    }

    @Override
    public void onDisable() {
        // Events and commands are cut off before the runtime is disabled.
        getProxy().getPluginManager().unregisterListeners(this);
        getProxy().getPluginManager().unregisterCommands(this);
        if (runtime != null) {
            runtime.disable();
            runtime = null;
        }
        // Null when enable failed before the audiences were created.
        if (audiences != null) {
            audiences.close();
            audiences = null;
        }
    }
}
