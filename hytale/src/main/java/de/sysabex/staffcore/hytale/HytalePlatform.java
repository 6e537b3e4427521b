/*
 * Implements the core's Platform for a Hytale server. It builds the scheduler and the command
 * registrar once and exposes them with the logger and data directory. It converts Hytale senders
 * and player references into new HytalePlayer or HytaleSender wrappers on each call. Player
 * lookups go through Universe and return null when no online player matches. Console command lines
 * run through the CommandManager with a CapturingCommandSender, so their output reaches the
 * caller's consumer.
 */
package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.common.util.java.ManifestUtil;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ServerVersion;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * {@link Platform} for Hytale backed by the Hytale server API.
 */
final class HytalePlatform implements Platform {

    private final JavaPlugin plugin;
    private final PluginLogger logger;
    private final Path dataDirectory;
    private final HytaleScheduler scheduler;
    private final HytaleCommands commands;
    private final OfflinePermissions offlinePermissions = new HytaleOfflinePermissions();

    HytalePlatform(final JavaPlugin plugin, final PluginLogger logger, final Path dataDirectory) {
        this.plugin = plugin;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.scheduler = new HytaleScheduler(logger);
        // This platform is passed in before the constructor finishes; HytaleCommands stores it and
        // uses it later for logging and for wrapping senders.
        this.commands = new HytaleCommands(this, plugin);
    }

    @Override
    public PlatformType type() {
        return PlatformType.HYTALE;
    }

    @Override
    public String platformName() {
        return "Hytale";
    }

    @Override
    public String platformVersion() {
        final String version = ManifestUtil.getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    @Override
    public ServerVersion minecraftVersion() {
        // Not a Minecraft server.
        return null;
    }

    @Override
    public Path dataDirectory() {
        return this.dataDirectory;
    }

    @Override
    public PluginLogger logger() {
        return this.logger;
    }

    @Override
    public HytaleScheduler scheduler() {
        return this.scheduler;
    }

    @Override
    public HytaleCommands commands() {
        return this.commands;
    }

    @Override
    public OfflinePermissions builtInPermissions() {
        return this.offlinePermissions;
    }

    @Override
    public Sender console() {
        return new HytaleSender(this, ConsoleSender.INSTANCE);
    }

    @Override
    public Collection<HytalePlayer> onlinePlayers() {
        final List<HytalePlayer> result = new ArrayList<>();
        // The list is built at call time, so players who join or leave afterwards are not
        // reflected in it.
        for (final PlayerRef ref : Universe.get().getPlayers()) {
            result.add(new HytalePlayer(this, ref));
        }
        return result;
    }

    @Override
    public PlatformPlayer player(final UUID uniqueId) {
        final PlayerRef ref = Universe.get().getPlayer(uniqueId);
        return ref == null ? null : new HytalePlayer(this, ref);
    }

    @Override
    public PlatformPlayer player(final String name) {
        // Looks the name up with NameMatching.EXACT_IGNORE_CASE; returns null when nobody matches.
        final PlayerRef ref = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        return ref == null ? null : new HytalePlayer(this, ref);
    }

    /** Wraps a Hytale command sender as a StaffCore sender. */
    Sender wrap(final CommandSender sender) {
        // A sender that is a PlayerRef becomes a player directly. Any other non-console sender
        // with a UUID is looked up in Universe. Anything left, including the console, is wrapped
        // as a plain HytaleSender, whose name() is "CONSOLE".
        if (sender instanceof PlayerRef ref) {
            return new HytalePlayer(this, ref);
        }
        if (sender != ConsoleSender.INSTANCE && sender.getUuid() != null) {
            // Resolve a non-console sender back to its online player where there is one.
            final PlayerRef ref = Universe.get().getPlayer(sender.getUuid());
            if (ref != null) {
                return new HytalePlayer(this, ref);
            }
        }
        return new HytaleSender(this, sender);
    }

    @Override
    public CompletableFuture<Boolean> executeConsoleCommand(final String command, final Consumer<String> output) {
        // Completes with true once the command manager's future finishes normally. It completes
        // exceptionally with that future's error, or with a RuntimeException thrown while the
        // command is being started; it is never completed with false.
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        try {
            CommandManager.get()
                    .handleCommand(new CapturingCommandSender(output), command)
                    .whenComplete((done, error) -> {
                        if (error != null) {
                            result.completeExceptionally(error);
                        } else {
                            result.complete(true);
                        }
                    });
        } catch (final RuntimeException ex) {
            result.completeExceptionally(ex);
        }
        return result;
    }

    @Override
    public boolean capturesConsoleOutput() {
        return true;
    }

    @Override
    public ClassLoader pluginClassLoader() {
        return getClass().getClassLoader();
    }

    @Override
    public Object handle() {
        // The raw JavaPlugin, for callers that need the Hytale API directly.
        return this.plugin;
    }
}
