/*
 * Implements the shared Platform for the modded loaders by wrapping a MinecraftServer and a Loader
 * that supplies loader-specific permission, flight and identity hooks. The constructor builds the
 * scheduler, texts, commands, menus and items, and hands this platform to the parts that need it.
 * The runtime is attached later and is read only to find an offline permission service. Players
 * are wrapped in a new ModdedPlayer on each lookup. Hide and show changes are recorded in
 * ModdedVisibility and then applied on the server thread.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.item.Items;
import de.sysabex.staffcore.core.packet.FakePlayers;
import de.sysabex.staffcore.core.platform.Capability;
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

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;

/**
 * The {@link Platform} implementation shared by the modded loaders. The hooks that differ per loader
 * are injected through {@link Loader} by each loader entry point.
 */
public final class ModdedPlatform implements Platform {

    /** The differences across the modded loaders. */
    public interface Loader {
        PlatformType type();

        String name();

        String version();

        /**
         * Asks the loader whether the player holds a permission node, or {@code null} when it has no
         * answer.
         */
        Boolean permission(ServerPlayer player, String permission);

        /** Whether the player currently may fly. */
        default boolean allowFlight(ServerPlayer player) {
            return player.getAbilities().mayfly;
        }

        /**
         * Grants (or revokes) the ability to fly. Revoking also clears the current {@code flying} state;
         * the updated abilities are then sent to the client.
         */
        default void setAllowFlight(ServerPlayer player, boolean allow) {
            player.getAbilities().mayfly = allow;
            if (!allow) {
                player.getAbilities().flying = false;
            }
            player.onUpdateAbilities();
        }
    }

    private final MinecraftServer server;
    private final Loader loader;
    private final PluginLogger logger;
    private final Path dataDirectory;
    private final ClassLoader classLoader;
    private final ModdedScheduler scheduler;
    private final BrigadierCommands commands;
    private final ModdedMenus menus;
    private final ModdedItems items;
    private final Texts texts;
    private final ModdedVisibility visibility = new ModdedVisibility();
    /**
     * Stays null until attach is called; until then permission checks skip the offline service and
     * go straight to the loader.
     */
    private volatile StaffCoreRuntime runtime;

    /**
     * commands, menus and items receive this platform while it is still being built; ModdedMenus
     * only stores it at this point.
     */
    public ModdedPlatform(MinecraftServer server, Loader loader, PluginLogger logger,
            Path dataDirectory, ClassLoader classLoader) {
        this.server = server;
        this.loader = loader;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.classLoader = classLoader;
        this.scheduler = new ModdedScheduler(server, logger);
        this.texts = new Texts(server);
        this.commands = new BrigadierCommands(this);
        this.menus = new ModdedMenus(this);
        this.items = new ModdedItems(this);
    }

    void attach(StaffCoreRuntime runtime) {
        this.runtime = runtime;
    }

    MinecraftServer server() {
        return server;
    }

    Texts texts() {
        return texts;
    }

    ModdedMenus menus() {
        return menus;
    }

    ModdedItems itemFactory() {
        return items;
    }

    Loader loader() {
        return loader;
    }

    @Override
    public Items items() {
        return items;
    }

    ModdedVisibility visibility() {
        return visibility;
    }

    /** Runs {@code task} on the server thread, immediately if already calling from it. */
    void onServerThread(Runnable task) {
        // Calls from the server thread run inline and finish before this method returns; calls
        // from other threads are queued and return at once.
        if (server.isSameThread()) {
            task.run();
        } else {
            server.execute(task);
        }
    }

    /**
     * Resolves a permission check for a player. The offline permission service is asked first when
     * present; if it gives no answer, the loader's own check is used. The result is then resolved
     * against the permission defaults and the player's operator status.
     */
    boolean hasPermission(ServerPlayer player, String permission, boolean defaultValue) {
        Boolean explicit = null;
        // Read once into a local variable, so the null check and the service lookup use the same
        // runtime even if attach runs on another thread meanwhile.
        StaffCoreRuntime current = runtime;
        OfflinePermissions luckPerms = current == null
                ? null : current.service(OfflinePermissions.class).orElse(null);
        if (luckPerms != null) {
            try {
                explicit = luckPerms.check(player.getUUID(), permission);
            } catch (RuntimeException | LinkageError ex) {
                logger.debug("Permission check via " + luckPerms.providerName() + " failed: " + ex);
            }
        }
        // Reached when there is no offline service, when it returned null, or when it threw; a
        // throwing loader also leaves explicit null.
        if (explicit == null) {
            try {
                explicit = loader.permission(player, permission);
            } catch (RuntimeException | LinkageError ex) {
                logger.debug("Permission check via " + loader.name() + " failed: " + ex);
            }
        }
        // An explicit true or false from either source is passed on; with null, PermissionDefaults
        // falls back to operator status and defaultValue.
        return PermissionDefaults.resolve(permission, explicit,
                isOperator(player.permissions()), defaultValue);
    }

    /** {@link #hasPermission} for a command source, from its operator status and the defaults. */
    static boolean hasPermission(CommandSourceStack source, String permission, boolean defaultValue) {
        // A command source has no per-player lookup, so explicit is always null here.
        return PermissionDefaults.resolve(permission, null, isOperator(source.permissions()), defaultValue);
    }

    /** Whether a permission set carries the configured server operator level. */
    public static boolean isOperator(PermissionSet permissions) {
        // The required level comes from PermissionDefaults.operatorLevel() each time, so a change
        // to that setting applies to the next check.
        return permissions.hasPermission(
                new Permission.HasCommandLevel(
                        PermissionLevel.byId(
                                PermissionDefaults.operatorLevel())));
    }

    @Override
    public PlatformType type() {
        return loader.type();
    }

    @Override
    public String platformName() {
        return loader.name();
    }

    @Override
    public String platformVersion() {
        return loader.version();
    }

    @Override
    public ServerVersion minecraftVersion() {
        try {
            // A version name that ServerVersion cannot parse returns null instead of throwing.
            return ServerVersion.parse(
                    SharedConstants.getCurrentVersion().name());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public Path dataDirectory() {
        return dataDirectory;
    }

    @Override
    public PluginLogger logger() {
        return logger;
    }

    @Override
    public ModdedScheduler scheduler() {
        return scheduler;
    }

    @Override
    public BrigadierCommands commands() {
        return commands;
    }

    @Override
    public Sender console() {
        return new ModdedSender(this, server.createCommandSourceStack());
    }

    @Override
    public CompletableFuture<Boolean> executeConsoleCommand(String command, Consumer<String> output) {
        // The command runs as a server task; the future completes on the server thread, and its
        // output goes to the consumer through CapturingCommandSource.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        server.execute(() -> {
            try {
                CommandSourceStack source = server.createCommandSourceStack()
                        .withSource(new CapturingCommandSource(output));
                // Only one leading slash is removed: "/say hi" becomes "say hi", and "//x" becomes
                // "/x".
                String line = !command.startsWith("/") ? command : command.substring(1);
                server.getCommands().performPrefixedCommand(source, line);
                // true means dispatch returned without throwing, not that the command succeeded;
                // only a RuntimeException completes the future exceptionally.
                result.complete(true);
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    @Override
    public boolean capturesConsoleOutput() {
        return true;
    }

    @Override
    public Collection<ModdedPlayer> onlinePlayers() {
        // Builds a new list of new wrappers on each call, so changes to it do not affect the
        // server's player list.
        List<ModdedPlayer> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            result.add(new ModdedPlayer(this, player));
        }
        return result;
    }

    @Override
    public PlatformPlayer player(UUID uniqueId) {
        ServerPlayer player = server.getPlayerList().getPlayer(uniqueId);
        return player == null ? null : new ModdedPlayer(this, player);
    }

    @Override
    public PlatformPlayer player(String name) {
        // Case-insensitive linear scan; the first matching online player wins, and null means no
        // match.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.nameAndId().name().equalsIgnoreCase(name)) {
                return new ModdedPlayer(this, player);
            }
        }
        return null;
    }

    /**
     * Wraps a command source, keeping players as {@link ModdedPlayer}.
     */
    Sender wrap(CommandSourceStack source) {
        // A player source becomes a ModdedPlayer, so permission checks go through the player path;
        // console and other sources become a ModdedSender.
        ServerPlayer player = source.getPlayer();
        return player != null ? new ModdedPlayer(this, player) : new ModdedSender(this, source);
    }

    @Override
    public ClassLoader pluginClassLoader() {
        return classLoader;
    }

    @Override
    public Object handle() {
        return server;
    }

    @Override
    public boolean supports(Capability capability) {
        // Reports every capability as supported, whatever is asked.
        return true;
    }

    private final ModdedFakePlayers fakePlayers = new ModdedFakePlayers();

    @Override
    public FakePlayers fakePlayers() {
        return fakePlayers;
    }

    @Override
    public void hide(PlatformPlayer viewer, PlatformPlayer target) {
        // A player cannot hide from themselves, and visibility.apply runs only when
        // visibility.hide returns true.
        if (viewer.handle() instanceof ServerPlayer v && target.handle() instanceof ServerPlayer t
                && v != t && visibility.hide(v.getUUID(), t.getUUID())) {
            onServerThread(() -> visibility.apply(v, t));
        }
    }

    @Override
    public void show(PlatformPlayer viewer, PlatformPlayer target) {
        // show has no self check; apply runs only when visibility.show returns true.
        if (viewer.handle() instanceof ServerPlayer v && target.handle() instanceof ServerPlayer t
                && visibility.show(v.getUUID(), t.getUUID())) {
            onServerThread(() -> visibility.apply(v, t));
        }
    }

    @Override
    public boolean canSee(PlatformPlayer viewer, PlatformPlayer target) {
        // Reads only the recorded state by UUID, so it works for any PlatformPlayer without
        // checking its handle type.
        return !visibility.isHidden(viewer.uniqueId(), target.uniqueId());
    }
}
