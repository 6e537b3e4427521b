/*
 * Adapts a running Bukkit or Spigot server to the core Platform interface. It holds the plugin,
 * logger, scheduler, Adventure audiences and detected server version, and hands out sender and
 * player wrappers that route their work through those objects. Each call to wrap, wrapSender,
 * onlinePlayers or player builds a fresh wrapper, so two wrappers of one player are distinct
 * objects and should be compared by uniqueId. The Vault economy and PacketEvents fake-player
 * support are looked up only when first requested. Visibility changes are scheduled on the
 * viewer's owning thread and use the plugin-aware hide and show methods where the server API has
 * them.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.bukkit.packet.PacketEventsFakePlayers;
import de.sysabex.staffcore.core.item.Items;
import de.sysabex.staffcore.core.packet.FakePlayers;
import de.sysabex.staffcore.core.platform.Capability;
import de.sysabex.staffcore.core.platform.EconomyService;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ServerVersion;
import de.sysabex.staffcore.libs.kyori.adventure.platform.bukkit.BukkitAudiences;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** The Bukkit/Spigot implementation of the platform boundary. */
final class BukkitPlatform implements Platform {

    /**
     * Supplies the data folder, the class loader and the plugin argument for the plugin-aware
     * visibility calls, and is what handle() returns.
     */
    private final JavaPlugin plugin;
    private final PluginLogger logger;
    private final BukkitScheduler scheduler;
    private final BukkitCommandRegistrar commands;
    private final BukkitAudiences audiences;
    private final ServerVersion minecraftVersion;
    private final BukkitMenus menus;
    private final BukkitConsole console = new BukkitConsole();
    private final BukkitItems items = new BukkitItems();
    /** Vault is probed lazily, on first use. */
    private volatile boolean economyChecked;
    /**
     * Written before economyChecked is set, so because both fields are volatile, a thread that
     * reads economyChecked as true also sees this value, whatever detection returned.
     */
    private volatile VaultEconomy economy;
    /** PacketEvents is probed lazily, on first use. */
    private volatile FakePlayers fakePlayers;

    /**
     * scheduler must be assigned before menus is built, because BukkitMenus receives the field's
     * value here. useHexColors sets a static switch, so it applies to every BukkitPlayer wrapper,
     * not just those made by this instance.
     */
    BukkitPlatform(JavaPlugin plugin, BukkitAudiences audiences, PluginLogger logger, ServerVersion minecraftVersion,
                   BukkitScheduler scheduler) {
        this.plugin = plugin;
        this.audiences = audiences;
        this.logger = logger;
        this.minecraftVersion = minecraftVersion;
        this.scheduler = scheduler;
        this.menus = new BukkitMenus(this.scheduler, logger, this::wrap);
        this.commands = new BukkitCommandRegistrar(plugin, this::wrapSender, logger);
        BukkitPlayer.useHexColors(minecraftVersion.supportsHexColors());
    }

    @Override
    public PlatformType type() {
        return PlatformType.BUKKIT;
    }

    @Override
    public String platformName() {
        return Bukkit.getName();
    }

    @Override
    public String platformVersion() {
        return Bukkit.getVersion();
    }

    @Override
    public ServerVersion minecraftVersion() {
        return minecraftVersion;
    }

    BukkitMenus menus() {
        return menus;
    }

    @Override
    public Path dataDirectory() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public PluginLogger logger() {
        return logger;
    }

    @Override
    public PlatformScheduler scheduler() {
        return scheduler;
    }

    @Override
    public BukkitCommandRegistrar commands() {
        return commands;
    }

    @Override
    public CompletableFuture<Boolean> executeConsoleCommand(String command, Consumer<String> output) {
        return console.run(scheduler, command, output);
    }

    @Override
    public boolean capturesConsoleOutput() {
        return console.capturesOutput();
    }

    /**
     * The first call runs VaultEconomy.detect and keeps its result. The flag, not a null test,
     * marks detection as done, so even a null result is returned again without probing Vault a
     * second time.
     */
    @Override
    public EconomyService economy() {
        if (!economyChecked) {
            economy = VaultEconomy.detect(logger);
            economyChecked = true;
        }
        return economy;
    }

    @Override
    public Sender console() {
        // A new wrapper around the server console sender on every call.
        return new BukkitSender(Bukkit.getConsoleSender(), audiences);
    }

    @Override
    public Collection<BukkitPlayer> onlinePlayers() {
        // A new list filled with fresh wrappers, so changing the result has no effect on the
        // server.
        List<BukkitPlayer> result = new ArrayList<>();
        for (Player player : BukkitCompat.onlinePlayers()) {
            result.add(wrap(player));
        }
        return result;
    }

    @Override
    public PlatformPlayer player(UUID uniqueId) {
        Player player = Bukkit.getPlayer(uniqueId);
        return player == null ? null : wrap(player);
    }

    @Override
    public PlatformPlayer player(String name) {
        // getPlayerExact matches only the whole name, so a partial name gives null here.
        Player player = Bukkit.getPlayerExact(name);
        return player == null ? null : wrap(player);
    }

    BukkitSender wrapSender(CommandSender sender) {
        // Players get the full BukkitPlayer wrapper so that commands can reach player features;
        // the console and other senders get a plain BukkitSender.
        return sender instanceof Player ? wrap((Player) sender) : new BukkitSender(sender, audiences);
    }

    BukkitPlayer wrap(Player player) {
        return new BukkitPlayer(player, audiences, scheduler, menus);
    }

    @Override
    public ClassLoader pluginClassLoader() {
        return plugin.getClass().getClassLoader();
    }

    @Override
    public Object handle() {
        return plugin;
    }

    /**
     * Only FAKE_PLAYERS depends on server state; every other capability reports true. It can
     * report true while fakePlayers() still returns null, if creating the PacketEvents backend
     * fails.
     */
    @Override
    public boolean supports(Capability capability) {
        if (capability == Capability.FAKE_PLAYERS) {
            return packetEventsEnabled();
        }
        return true;
    }

    /**
     * Double-checked locking on the volatile field: the unlocked read skips the lock once an
     * instance exists, and the second read inside the lock stops two threads from both creating
     * one. A failed creation stores nothing, so the next call tries again and logs again.
     */
    @Override
    public FakePlayers fakePlayers() {
        if (!packetEventsEnabled()) {
            return null;
        }
        FakePlayers current = fakePlayers;
        if (current == null) {
            synchronized (this) {
                current = fakePlayers;
                if (current == null) {
                    try {
                        // The PacketEvents classes only load here, behind the
                        // check above.
                        current = PacketEventsFakePlayers.create(scheduler);
                    } catch (RuntimeException | LinkageError ex) {
                        logger.warn("PacketEvents is installed but cannot be used for fake players", ex);
                        return null;
                    }
                    fakePlayers = current;
                }
            }
        }
        return current;
    }

    /**
     * Checked on every call, so once PacketEvents is reported disabled, fakePlayers() returns null
     * even if an instance was already created. Any runtime or linkage failure counts as not
     * enabled.
     */
    private static boolean packetEventsEnabled() {
        try {
            return Bukkit.getPluginManager().isPluginEnabled("packetevents");
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    @Override
    public Items items() {
        return items;
    }

    /**
     * The plugin-aware variants {@code Player#hidePlayer(Plugin, Player)} and
     * {@code Player#showPlayer(Plugin, Player)}, resolved once; null where the
     * server does not have them.
     */
    private static final Method HIDE_WITH_PLUGIN = visibilityMethod("hidePlayer");
    private static final Method SHOW_WITH_PLUGIN = visibilityMethod("showPlayer");

    @Override
    public void hide(PlatformPlayer viewer, PlatformPlayer target) {
        visibility(viewer, target, false);
    }

    @Override
    public void show(PlatformPlayer viewer, PlatformPlayer target) {
        visibility(viewer, target, true);
    }

    @Override
    public boolean canSee(PlatformPlayer viewer, PlatformPlayer target) {
        if (!(viewer.handle() instanceof Player) || !(target.handle() instanceof Player)) {
            // Foreign implementations are treated as visible.
            return true;
        }
        return ((Player) viewer.handle()).canSee((Player) target.handle());
    }

    /**
     * Shared by hide (visible false) and show (visible true). The handle and self checks run on
     * the caller's thread, while the current state is read and changed inside the scheduled task.
     * For example, hide on an already hidden target finds canSee false, which equals visible, and
     * returns early.
     */
    private void visibility(PlatformPlayer viewer, PlatformPlayer target, boolean visible) {
        if (!(viewer.handle() instanceof Player) || !(target.handle() instanceof Player)
                || viewer.uniqueId().equals(target.uniqueId())) {
            // Only real players can be hidden, and no one can hide themselves.
            return;
        }
        Player viewerPlayer = (Player) viewer.handle();
        Player targetPlayer = (Player) target.handle();
        // Runs on the thread that owns the viewer.
        scheduler.runFor(viewerPlayer, () -> {
            if (visible == viewerPlayer.canSee(targetPlayer)) {
                return;
            }
            // The plugin-aware variant ties a hide to this plugin, so the target stays hidden
            // until this plugin shows it. When the variant is null, the older overload without a
            // plugin argument is used.
            Method withPlugin = visible ? SHOW_WITH_PLUGIN : HIDE_WITH_PLUGIN;
            try {
                if (withPlugin != null) {
                    withPlugin.invoke(viewerPlayer, plugin, targetPlayer);
                } else if (visible) {
                    viewerPlayer.showPlayer(targetPlayer);
                } else {
                    viewerPlayer.hidePlayer(targetPlayer);
                }
            } catch (ReflectiveOperationException ex) {
                logger.warn("Could not change the visibility of " + target.name(), ex);
            }
        });
    }

    /**
     * Runs once per name during static initialisation, and returns null where Player lacks the
     * (Plugin, Player) overload.
     */
    private static Method visibilityMethod(String name) {
        try {
            return Player.class.getMethod(name, Plugin.class, Player.class);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
