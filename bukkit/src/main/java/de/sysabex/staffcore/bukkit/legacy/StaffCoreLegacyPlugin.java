/*
 * Starts the shared Bukkit bootstrap for servers 1.7.10 through 1.16.5, naming the jar meant for
 * 1.17 and above, and shuts it down on disable.
 */
package de.sysabex.staffcore.bukkit.legacy;

import de.sysabex.staffcore.bukkit.StaffCoreBukkitBootstrap;
import de.sysabex.staffcore.core.util.ServerVersion;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point for Minecraft 1.7.10 - 1.16.5.
 */
public class StaffCoreLegacyPlugin extends JavaPlugin {

    private StaffCoreBukkitBootstrap bootstrap;

    @Override
    public void onEnable() {
        bootstrap = new StaffCoreBukkitBootstrap(this,
                ServerVersion.of(1, 7, 10),
                ServerVersion.of(1, 16, 5),
                "StaffCore-bukkit.jar (1.17+)");
        bootstrap.enable();
    }

    @Override
    public void onDisable() {
        // Skips shutdown when onEnable never built a bootstrap; nulling it makes a repeated
        // disable do nothing.
        if (bootstrap != null) {
            bootstrap.disable();
            bootstrap = null;
        }
    }
}
