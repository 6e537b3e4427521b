/*
 * Velocity implementation of the core Platform contract. It reports proxy identity, supplies
 * scheduling and command registration, runs console commands, and wraps Velocity players and
 * sources as platform senders. The inner Scheduler maps every request onto the proxy scheduler.
 * The inner Commands registrar adapts each StaffCommand to a Velocity SimpleCommand and keeps each
 * CommandMeta, so unregisterAll can remove them. Execution, tab completion and the hasPermission
 * query all check permissions through one helper, which falls back to the command's declared
 * default.
 */
package de.sysabex.staffcore.velocity;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.platform.CommandRegistrar;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ServerVersion;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

final class VelocityPlatform implements Platform {

    private final Object plugin;
    private final ProxyServer proxy;
    private final PluginLogger logger;
    private final Path dataDirectory;

    /**
     * Both helpers are inner classes, created once per platform, that read the enclosing proxy and
     * plugin fields.
     */
    private final Scheduler scheduler = new Scheduler();
    private final Commands commands = new Commands();

    VelocityPlatform(final Object plugin, final ProxyServer proxy, final PluginLogger logger, final Path dataDirectory) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Override
    public PlatformType type() {
        return PlatformType.VELOCITY;
    }

    @Override
    public String platformName() {
        return this.proxy.getVersion().getName();
    }

    @Override
    public String platformVersion() {
        return this.proxy.getVersion().getVersion();
    }

    @Override
    public ServerVersion minecraftVersion() {
        // The proxy reports no Minecraft server version, so callers receive null.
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
    public PlatformScheduler scheduler() {
        return this.scheduler;
    }

    @Override
    public Commands commands() {
        return this.commands;
    }

    @Override
    public CompletableFuture<Boolean> executeConsoleCommand(final String command, final Consumer<String> output) {
        // Translatable components are rendered with the default locale before being flattened to plain text.
        final CommandSource source = new CommandSource() {
            @Override
            public void sendMessage(final Component message) {
                final Component rendered = GlobalTranslator.render(
                    message,
                    Locale.getDefault()
                );
                output.accept(PlainTextComponentSerializer.plainText().serialize(rendered));
            }

            @Override
            public Tristate getPermissionValue(final String permission) {
                // Every permission query answers TRUE, so the command runs regardless of any
                // permission node it checks.
                return Tristate.TRUE;
            }
        };
        // The future completes with the command manager's boolean result. Output reaches the
        // consumer through sendMessage while the command runs.
        return this.proxy.getCommandManager().executeAsync(source, command);
    }

    @Override
    public boolean capturesConsoleOutput() {
        // Returns true because executeConsoleCommand passes every message sent to its source into
        // the output consumer.
        return true;
    }

    @Override
    public Sender console() {
        return new VelocitySender(this.proxy.getConsoleCommandSource());
    }

    @Override
    public Collection<VelocityPlayer> onlinePlayers() {
        // The list is a snapshot taken at call time, with each player wrapped anew. Later joins or
        // quits do not change it.
        final List<VelocityPlayer> result = new ArrayList<>();
        for (final Player player : this.proxy.getAllPlayers()) {
            result.add(new VelocityPlayer(player));
        }
        return result;
    }

    @Override
    public PlatformPlayer player(final UUID uniqueId) {
        // An unknown id gives null rather than an empty Optional, and a found player is wrapped in
        // a new VelocityPlayer.
        return this.proxy.getPlayer(uniqueId).map(VelocityPlayer::new).orElse(null);
    }

    @Override
    public PlatformPlayer player(final String name) {
        return this.proxy.getPlayer(name).map(VelocityPlayer::new).orElse(null);
    }

    /**
     * Wraps a command source, preserving {@link Player} identity.
     *
     * @param source the Velocity command source
     * @return a platform sender for it
     */
    static VelocitySender wrap(final CommandSource source) {
        // Players become VelocityPlayer, so callers can treat them as PlatformPlayer. Any other
        // source gets the plain sender.
        return source instanceof Player player ? new VelocityPlayer(player) : new VelocitySender(source);
    }

    @Override
    public ClassLoader pluginClassLoader() {
        // Taken from the plugin instance's class, so it is the loader that loaded the plugin.
        return this.plugin.getClass().getClassLoader();
    }

    // The proxy has no main thread, so "sync" tasks also run on the async scheduler.
    private final class Scheduler implements PlatformScheduler {

        @Override
        public void runSync(final Runnable task) {
            runAsync(task);
        }

        @Override
        public void runAsync(final Runnable task) {
            // No handle is kept here, so a task started this way cannot be cancelled through this
            // interface.
            VelocityPlatform.this.proxy.getScheduler().buildTask(VelocityPlatform.this.plugin, task).schedule();
        }

        @Override
        public ScheduledTask runAsyncLater(final Runnable task, final long delay, final TimeUnit unit) {
            // The delay is converted to whole milliseconds, so finer units truncate. For example,
            // 1500 microseconds becomes 1 ms, and 900 microseconds becomes 0 ms.
            final com.velocitypowered.api.scheduler.ScheduledTask handle = VelocityPlatform.this.proxy.getScheduler()
                .buildTask(VelocityPlatform.this.plugin, task)
                .delay(Duration.ofMillis(unit.toMillis(delay)))
                .schedule();
            // The returned ScheduledTask is a method reference that cancels the Velocity task.
            return handle::cancel;
        }

        @Override
        public ScheduledTask runAsyncRepeating(final Runnable task, final long delay, final long period, final TimeUnit unit) {
            // The period is clamped to at least 1 ms, because sub-millisecond periods truncate to
            // zero. For example, 500 microseconds gives 0 ms, which is raised to 1 ms.
            final com.velocitypowered.api.scheduler.ScheduledTask handle = VelocityPlatform.this.proxy.getScheduler()
                .buildTask(VelocityPlatform.this.plugin, task)
                .delay(Duration.ofMillis(unit.toMillis(delay)))
                .repeat(Duration.ofMillis(Math.max(1L, unit.toMillis(period))))
                .schedule();
            return handle::cancel;
        }
    }

    final class Commands implements CommandRegistrar {

        /**
         * Holds the CommandMeta of each registration in order, for unregisterAll.
         */
        private final List<CommandMeta> registered = new ArrayList<>();
        /**
         * Defaults to a no-op, so denied commands stay silent until a handler is set. The field is
         * volatile, so command threads see the replacement.
         */
        private volatile Consumer<Sender> noPermissionHandler = sender -> {
        };

        void noPermissionHandler(final Consumer<Sender> handler) {
            this.noPermissionHandler = handler;
        }

        @Override
        public void register(final StaffCommand command) {
            final CommandManager manager = VelocityPlatform.this.proxy.getCommandManager();
            // Aliases go into the same meta, so one unregister call removes the name and all its
            // aliases.
            final CommandMeta meta = manager.metaBuilder(command.name())
                .aliases(command.aliases().toArray(new String[0]))
                .plugin(VelocityPlatform.this.plugin)
                .build();
            manager.register(meta, new Wrapped(command));
            this.registered.add(meta);
        }

        @Override
        public void unregisterAll() {
            for (final CommandMeta meta : this.registered) {
                VelocityPlatform.this.proxy.getCommandManager().unregister(meta);
            }
            // After clearing, a second unregisterAll does nothing and later registrations start a
            // fresh list.
            this.registered.clear();
        }

        private final class Wrapped implements SimpleCommand {

            private final StaffCommand command;

            private Wrapped(final StaffCommand command) {
                this.command = command;
            }

            @Override
            public void execute(final Invocation invocation) {
                final VelocitySender sender = wrap(invocation.source());
                // A denied sender gets the configured reply, and the command body does not run.
                if (!allowed(invocation)) {
                    Commands.this.noPermissionHandler.accept(sender);
                    return;
                }
                try {
                    this.command.execute(new CommandInvocation(sender, invocation.alias(), invocation.arguments()));
                } catch (final RuntimeException ex) {
                    VelocityPlatform.this.logger.error("Error in command /" + invocation.alias(), ex);
                }
            }

            @Override
            public boolean hasPermission(final Invocation invocation) {
                return allowed(invocation);
            }

            @Override
            public List<String> suggest(final Invocation invocation) {
                if (!allowed(invocation)) {
                    return List.of();
                }
                String[] args = invocation.arguments();
                // An empty argument array is replaced by one empty string, so suggest always
                // receives the argument being completed. For example, no arguments yields [""].
                if (args.length == 0) {
                    args = new String[] {""};
                }
                return this.command.suggest(new CommandInvocation(wrap(invocation.source()), invocation.alias(), args));
            }

            /** Uses the command's declared default when the permission is not set. */
            private boolean allowed(final Invocation invocation) {
                final String permission = this.command.permission();
                // A null permission lets every source through. Otherwise the source is wrapped to
                // reach the tri-state check in VelocitySender.
                return permission == null
                    || wrap(invocation.source()).hasPermission(permission, this.command.permissionDefault());
            }
        }
    }
}
