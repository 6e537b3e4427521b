/*
 * Adapts the BungeeCord proxy to the core's Platform: player lookup, console command execution,
 * scheduling and command registration. Scheduler runs every task, including "sync" ones, on the
 * proxy's async scheduler. Commands wraps each StaffCommand as a proxy Command and checks
 * permissions through wrapped senders. It also turns the no-permission handler's messages into the
 * text the proxy shows on denial. The runtime is attached after construction, and offline
 * permission lookups return null until then.
 */
package de.sysabex.staffcore.bungee;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.platform.CommandRegistrar;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ServerVersion;
import de.sysabex.staffcore.libs.kyori.adventure.platform.bungeecord.BungeeAudiences;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;
import de.sysabex.staffcore.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

final class BungeePlatform implements Platform {

    /**
     * Legacy text using the section sign, with hex colours written in the repeated-x form. It is
     * used for ping version text and for permission messages.
     */
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private final Plugin plugin;
    private final ProxyServer proxy;
    private final BungeeAudiences audiences;
    private final PluginLogger logger;
    private final Path dataDirectory;
    private final Scheduler scheduler = new Scheduler();
    private final Commands commands = new Commands();
    /**
     * Written once by attach and read from proxy and async threads, hence volatile.
     */
    private volatile StaffCoreRuntime runtime;

    BungeePlatform(Plugin plugin,
                   ProxyServer proxy,
                   BungeeAudiences audiences,
                   PluginLogger logger,
                   Path dataDirectory) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.audiences = audiences;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    void attach(StaffCoreRuntime runtime) {
        this.runtime = runtime;
    }

    OfflinePermissions offlinePermissions() {
        // The field is read once into a local so a concurrent attach can't change it between the
        // null test and the lookup. The result is null before attach or when the runtime has no
        // OfflinePermissions service.
        var current = runtime;
        return current == null ? null
                : current.service(OfflinePermissions.class).orElse(null);
    }

    BungeeAudiences audiences() {
        return audiences;
    }

    @Override
    public PlatformType type() {
        return PlatformType.BUNGEECORD;
    }

    @Override
    public String platformName() {
        return proxy.getName();
    }

    @Override
    public String platformVersion() {
        return proxy.getVersion();
    }

    @Override
    public ServerVersion minecraftVersion() {
        // Always null on this platform, so callers must cope with a missing version.
        return null;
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
    public PlatformScheduler scheduler() {
        return scheduler;
    }

    @Override
    public Commands commands() {
        return commands;
    }

    @Override
    public CompletableFuture<Boolean> executeConsoleCommand(String command, Consumer<String> output) {
        // The dispatch runs on a proxy async thread with a capturing sender, so output reaches the
        // consumer as plain text. The future completes with dispatchCommand's result, or completes
        // exceptionally if dispatch throws a RuntimeException.
        var result = new CompletableFuture<Boolean>();
        scheduler.runAsync(() -> {
            try {
                result.complete(proxy.getPluginManager()
                        .dispatchCommand(new CapturingCommandSender(output), command));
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
    public Sender console() {
        return new BungeeSender(this, proxy.getConsole());
    }

    @Override
    public Collection<BungeePlayer> onlinePlayers() {
        // Each call builds a new list of new wrappers from the proxy's current players.
        var result = new ArrayList<BungeePlayer>();
        for (var player : proxy.getPlayers()) {
            result.add(new BungeePlayer(this, player));
        }
        return result;
    }

    @Override
    public PlatformPlayer player(UUID uniqueId) {
        var player = proxy.getPlayer(uniqueId);
        return player == null ? null : new BungeePlayer(this, player);
    }

    @Override
    public PlatformPlayer player(String name) {
        var player = proxy.getPlayer(name);
        // When the exact lookup misses, online names are scanned ignoring case. For example,
        // "steve" finds "Steve". If nothing matches, the result is null.
        if (player == null) {
            for (var online : proxy.getPlayers()) {
                if (online.getName().equalsIgnoreCase(name)) {
                    return new BungeePlayer(this, online);
                }
            }
            return null;
        }
        return new BungeePlayer(this, player);
    }

    /**
     * Players become BungeePlayer so they keep player features. Console and other senders become
     * plain BungeeSender.
     */
    BungeeSender wrap(CommandSender sender) {
        return sender instanceof ProxiedPlayer player
                ? new BungeePlayer(this, player)
                : new BungeeSender(this, sender);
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
     * Only empty entries at the end are dropped, and the same array is returned when there are
     * none. For example, ["ban","x",""] becomes ["ban","x"], [""] becomes [], and ["a","","b"] is
     * unchanged.
     */
    static String[] trimTrailingEmpty(String[] args) {
        int length = args.length;
        while (length > 0 && args[length - 1].isEmpty()) length--;
        return length == args.length ? args : Arrays.copyOf(args, length);
    }

    private final class Scheduler implements PlatformScheduler {
        @Override
        public void runSync(Runnable task) {
            // Both sync and async requests go to the proxy's async scheduler.
            runAsync(task);
        }

        @Override
        public void runAsync(Runnable task) {
            proxy.getScheduler().runAsync(plugin, task);
        }

        @Override
        public ScheduledTask runAsyncLater(Runnable task, long delay, TimeUnit unit) {
            // The delay is converted to whole milliseconds, so anything under 1 ms becomes 0.
            var handle = proxy.getScheduler()
                    .schedule(plugin, task, unit.toMillis(delay), TimeUnit.MILLISECONDS);
            return handle::cancel;
        }

        @Override
        public ScheduledTask runAsyncRepeating(Runnable task, long delay, long period, TimeUnit unit) {
            // The period is clamped to at least 1 ms. For example, 500 microseconds truncates to 0
            // and becomes 1 ms. The delay is not clamped.
            var handle = proxy.getScheduler().schedule(plugin, task,
                    unit.toMillis(delay), Math.max(1L, unit.toMillis(period)),
                    TimeUnit.MILLISECONDS);
            return handle::cancel;
        }
    }

    final class Commands implements CommandRegistrar {

        /**
         * Guarded by the synchronized register and unregisterAll methods.
         */
        private final List<Command> registered = new ArrayList<>();
        /**
         * Does nothing until the plugin installs a handler at enable. It is read on command
         * threads, hence volatile.
         */
        private volatile Consumer<Sender> noPermissionHandler = ignored -> {};
        /**
         * The last sender denied by hasPermission on this thread, read later by
         * getPermissionMessage on the same thread.
         */
        private final ThreadLocal<CommandSender> denied = new ThreadLocal<>();

        void noPermissionHandler(Consumer<Sender> handler) {
            this.noPermissionHandler = handler;
        }

        @Override
        public synchronized void register(StaffCommand command) {
            var wrapped = new Wrapped(command);
            proxy.getPluginManager().registerCommand(plugin, wrapped);
            registered.add(wrapped);
        }

        @Override
        public synchronized void unregisterAll() {
            for (var command : registered) {
                proxy.getPluginManager().unregisterCommand(command);
            }
            registered.clear();
        }

        /**
         * Runs the handler against a sender that records messages instead of sending them. Several
         * messages are joined with newlines as legacy text. If the handler sent nothing, the
         * result is null.
         */
        String noPermissionMessage(CommandSender sender) {
            var text = new StringBuilder();
            noPermissionHandler.accept(new BungeeSender(BungeePlatform.this, sender) {
                @Override
                public void sendMessage(Component message) {
                    if (text.length() > 0) text.append('\n');
                    text.append(LEGACY.serialize(message));
                }
            });
            return text.length() == 0 ? null : text.toString();
        }

        private final class Wrapped extends Command implements TabExecutor {
            private final StaffCommand command;

            private Wrapped(StaffCommand command) {
                // No permission string is given to the proxy, so access is decided only by the
                // hasPermission override below.
                super(command.name(), null, command.aliases().toArray(new String[0]));
                this.command = command;
            }

            @Override
            public void execute(CommandSender sender, String[] args) {
                var wrapped = wrap(sender);
                if (!allowed(sender)) {
                    noPermissionHandler.accept(wrapped);
                    return;
                }
                try {
                    // Trailing blanks are trimmed, so "/cmd a " reaches the command as ["a"]
                    // rather than ["a",""].
                    command.execute(new CommandInvocation(wrapped, command.name(), trimTrailingEmpty(args)));
                } catch (RuntimeException ex) {
                    logger.error("Error in command /" + command.name(), ex);
                }
            }

            @Override
            public boolean hasPermission(CommandSender sender) {
                // Records or clears the denied sender so the permission message for this thread
                // matches this check.
                boolean allowed = allowed(sender);
                if (allowed) denied.remove();
                else denied.set(sender);
                return allowed;
            }

            @Override
            public String getPermissionMessage() {
                var sender = denied.get();
                // Not removed here: the proxy asks twice per denial (null test, then send), and
                // the next hasPermission replaces or clears it.
                // Falls back to the default message when no denial was recorded, when the handler
                // sent nothing, or when it threw.
                if (sender == null) return super.getPermissionMessage();
                try {
                    var message = noPermissionMessage(sender);
                    return message == null ? super.getPermissionMessage() : message;
                } catch (RuntimeException ex) {
                    return super.getPermissionMessage();
                }
            }

            @Override
            public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
                // Senders without permission get no suggestions.
                if (!allowed(sender)) return Collections.emptyList();
                // With no arguments yet, one empty token is passed so suggest sees the first
                // argument as being typed.
                var arguments = args.length == 0 ? new String[]{""} : args;
                return command.suggest(new CommandInvocation(wrap(sender), command.name(), arguments));
            }

            private boolean allowed(CommandSender sender) {
                var permission = command.permission();
                // A null permission opens the command to everyone. Otherwise the check uses the
                // command's default, which may consult offline permissions.
                return permission == null
                        || wrap(sender).hasPermission(permission, command.permissionDefault());
            }
        }
    }
}
