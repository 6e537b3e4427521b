/*
 * Checks the server's Bukkit version against the supported range, then builds the Bukkit pieces
 * (audiences, scheduler, platform), wires the no-permission and game-event hooks, and starts the
 * core runtime. Only after a successful start does it register listeners and anticheat hooks, sync
 * commands and publish the runtime as the StaffCore service. Any failure during enable disables
 * the plugin itself. disable() null-checks every field it releases, so it also copes with an
 * enable that stopped early.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.api.StaffCore;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.StartupException;
import de.sysabex.staffcore.core.util.ServerVersion;
import de.sysabex.staffcore.libs.kyori.adventure.platform.bukkit.BukkitAudiences;

import java.util.List;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The platform lifecycle assembled in one place: a plugin's
 * {@code onEnable}/{@code onDisable} delegate to {@link #enable()} and {@link #disable()}.
 */
public final class StaffCoreBukkitBootstrap {

    private final JavaPlugin plugin;
    private final ServerVersion minVersion;
    private final ServerVersion maxVersion;
    private final String otherJar;
    /**
     * May be null; enable() then falls back to a ClassicBukkitScheduler.
     */
    private final Function<JavaPlugin, BukkitScheduler> schedulerFactory;

    /**
     * These four are set during enable() and released by disable(); platform is assigned only once
     * enable() has fully succeeded.
     */
    private BukkitLogger logger;
    private BukkitAudiences audiences;
    private StaffCoreRuntime runtime;
    private BukkitPlatform platform;

    public StaffCoreBukkitBootstrap(JavaPlugin plugin, ServerVersion minVersion, ServerVersion maxVersion,
                                    String otherJar) {
        // A null factory selects the classic scheduler.
        this(plugin, minVersion, maxVersion, otherJar, null);
    }

    /**
     * {@code schedulerFactory} creates the scheduler for the plugin; when it is
     * {@code null}, a {@link ClassicBukkitScheduler} is used.
     */
    public StaffCoreBukkitBootstrap(JavaPlugin plugin, ServerVersion minVersion, ServerVersion maxVersion,
                                    String otherJar, Function<JavaPlugin, BukkitScheduler> schedulerFactory) {
        this.plugin = plugin;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.otherJar = otherJar;
        this.schedulerFactory = schedulerFactory;
    }

    public void enable() {
        logger = new BukkitLogger(plugin.getLogger());

        ServerVersion server;
        try {
            // An unparseable version string ends startup before any audiences, scheduler or
            // runtime exist.
            server = ServerVersion.parse(Bukkit.getBukkitVersion());
        } catch (IllegalArgumentException ex) {
            logger.error("Unknown server version '" + Bukkit.getBukkitVersion() + "', disabling StaffCore");
            disablePlugin();
            return;
        }
        // A null maxVersion means no upper bound; a server equal to maxVersion passes, because
        // only compareTo > 0 rejects it.
        if (server.isOlderThan(minVersion) || (maxVersion != null && server.compareTo(maxVersion) > 0)) {
            logger.error("This StaffCore build supports Minecraft " + minVersion + " to "
                    + (maxVersion == null ? "latest" : maxVersion.toString())
                    + ", this server runs " + server + ". Please use " + otherJar + " instead.");
            disablePlugin();
            return;
        }

        audiences = BukkitAudiences.create(plugin);
        BukkitScheduler scheduler = schedulerFactory == null
                ? new ClassicBukkitScheduler(plugin) : schedulerFactory.apply(plugin);
        // The scheduler name is logged only when a custom factory chose it.
        if (schedulerFactory != null) {
            logger.info("Using the " + scheduler.name() + " scheduler");
        }
        BukkitPlatform bukkitPlatform = new BukkitPlatform(plugin, audiences, logger, server, scheduler);
        runtime = new StaffCoreRuntime(bukkitPlatform);

        // runtime is a mutable field, so the lambda captures this local copy instead.
        StaffCoreRuntime current = runtime; // effectively final for the lambdas below
        bukkitPlatform.commands()
                .noPermissionHandler(sender -> current.messageService()
                        .send(sender, "core", "general.no-permission"));

        // Wire the Bukkit game-event registration before runtime.enable().
        current.playerEvents().game()
                .registrationListener(new BukkitGameEvents(plugin, bukkitPlatform,
                        current.playerEvents().game(), logger));

        try {
            runtime.enable();
        } catch (StartupException ex) {
            // The runtime is disabled to release whatever started, then nulled so a later
            // disable() won't disable it again; audiences stays set and is closed there.
            logger.error("StaffCore could not start: " + ex.getMessage(), ex.getCause());
            runtime.disable();
            runtime = null;
            disablePlugin();
            return;
        }

        // Listeners are registered only after runtime.enable() succeeded, so events never reach a
        // runtime that failed to start.
        Bukkit.getPluginManager().registerEvents(
                new BukkitListener(runtime.playerEvents(), bukkitPlatform), plugin);
        Bukkit.getPluginManager().registerEvents(bukkitPlatform.menus(), plugin);

        // Anticheat integration before the command sync.
        List<String> anticheats = new BukkitAnticheatHooks(runtime.playerEvents(), logger).register(plugin);
        if (!anticheats.isEmpty()) {
            logger.info("Anticheat integration: " + String.join(", ", anticheats));
        }

        // Sync after runtime.enable(), once every module's commands are registered.
        bukkitPlatform.commands().syncCommands();
        // Because platform is set only here, disable() re-syncs commands only after a complete
        // enable.
        this.platform = bukkitPlatform;

        // Other plugins can look up the runtime through Bukkit's services manager under the
        // StaffCore interface.
        Bukkit.getServicesManager().register(StaffCore.class, runtime, plugin, ServicePriority.Normal);
    }

    public void disable() {
        // Clear the game-event registration hook first.
        if (runtime != null) {
            // The hook is cleared before the runtime shuts down, so no game-event registration
            // happens during teardown.
            runtime.playerEvents().game().registrationListener(null);
        }
        // This removes every listener registered for the plugin, including the menu listener and
        // the one from BukkitListener.
        HandlerList.unregisterAll(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
        if (runtime != null) {
            runtime.disable();
            // Nulling the field makes a repeated disable() skip the runtime.
            runtime = null;
        }
        if (platform != null) {
            // Re-sync the command tree after the runtime is gone.
            platform.commands().syncCommands();
            platform = null;
        }
        if (audiences != null) {
            audiences.close();
            audiences = null;
        }
    }

    private void disablePlugin() {
        // This is called from inside enable(), so Bukkit disables the plugin while it is still
        // starting.
        Bukkit.getPluginManager().disablePlugin(plugin);
    }
}
