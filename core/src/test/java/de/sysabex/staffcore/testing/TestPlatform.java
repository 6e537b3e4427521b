/*
 * Implements Platform for tests. The runtime's logger writes into log, its scheduler runs sync and
 * async tasks at once on the calling thread and parks repeating and delayed ones in timers, and
 * its registrar fills commands, which dispatch and suggest look up. Players enter through join,
 * which passes the runtime's login and join events and puts them in online, where onlinePlayers
 * and the player lookups read them. Host services are plain fields a test sets before start, and
 * start must precede join, quit and dispatch because all three use runtime.
 */
package de.sysabex.staffcore.testing;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.platform.CommandRegistrar;
import de.sysabex.staffcore.core.platform.EconomyService;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ServerVersion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A host for tests: every task runs at once on the calling thread, except timed ones, which wait
 * for {@link #runTimers()}. Commands are dispatched as a server would, permission first.
 */
public final class TestPlatform implements Platform {
    public final Path data;
    /**
     * Every log line with its level prefix, which ModuleTest scans for missing messages after each
     * test.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final TestSender console = new TestSender("CONSOLE", null);
    /**
     * Keyed by each command name and each alias, all pointing at the same command.
     */
    public final Map<String, StaffCommand> commands = new ConcurrentHashMap<>();
    public final Map<UUID, TestPlayer> online = new ConcurrentHashMap<>();
    /**
     * Tasks from runAsyncRepeating and runAsyncLater. They run only when runTimers is called, and
     * cancelling one removes it from this list.
     */
    public final List<Runnable> timers = new CopyOnWriteArrayList<>();
    public StaffCoreRuntime runtime;
    public PlatformType type = PlatformType.BUKKIT;
    // Host services the module tests set before start(): offline permissions, an economy, menus.
    public OfflinePermissions offlinePermissions;
    public EconomyService economy;
    /**
     * Decides what openMenu reports to the caller, and the menu is recorded on the player either
     * way.
     */
    public boolean menus;
    /**
     * Each command passed to executeConsoleCommand, in the order it came.
     */
    public final List<String> consoleCommands = new CopyOnWriteArrayList<>();

    public TestPlatform(final Path data) {
        this.data = data;
        this.console.op = true;
    }

    /** Enables a runtime on this platform; the test fails when it does not start. */
    public StaffCoreRuntime start() throws Exception {
        // enable registers the runtime's commands and timed tasks through this platform, so they
        // land in the fields above.
        this.runtime = new StaffCoreRuntime(this);
        this.runtime.enable();
        return this.runtime;
    }

    /** Runs a command line as a server would: unknown commands and missing permission answer false. */
    public boolean dispatch(final Sender sender, final String line) {
        // Runs of spaces count as one separator, and a blank line yields a single empty part that
        // matches no command.
        final String[] parts = line.trim().split(" +");
        final StaffCommand command = this.commands.get(parts[0].toLowerCase(Locale.ROOT));
        // A command whose permission default is true lets every sender through, because
        // TestSender.hasPermission returns true whenever the default is true.
        if (command == null || !sender.hasPermission(command.permission(), command.permissionDefault())) {
            return false;
        }
        // The label is passed as typed while the lookup used its lowercase form, and the arguments
        // exclude the label.
        command.execute(new CommandInvocation(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
        return true;
    }

    public List<String> suggest(final Sender sender, final String line) {
        // The -1 limit keeps a trailing empty part, so "ticket " asks for suggestions on an empty
        // second argument. Unlike dispatch, the label is not lowercased here and an unknown label
        // throws.
        final String[] parts = line.split(" ", -1);
        return this.commands.get(parts[0]).suggest(
                new CommandInvocation(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
    }

    /** Logs a player in through the login handlers; a refused player stays offline. */
    public TestPlayer join(final String name, final String address, final String... permissions) {
        // The UUID is derived only from the name, so the same name always gets the same id, which
        // lets a player rejoin as the same person.
        final UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        final LoginResult result = this.runtime.playerEvents().fireLogin(new LoginAttempt(id, name, address));
        final TestPlayer player = new TestPlayer(this, name, id, address);
        // Granted before the join handlers run, as a permission plugin would have them ready.
        player.permissions.addAll(Arrays.asList(permissions));
        // A refused player is returned with its kick message but never enters online and gets no
        // join event.
        if (!result.allowed()) {
            player.kickMessage = TestSender.plain(result.message());
            return player;
        }
        // The player is put in online before fireJoin, so join handlers that look up online
        // players find it.
        this.online.put(id, player);
        this.runtime.playerEvents().fireJoin(player);
        return player;
    }

    public void quit(final TestPlayer player) {
        // Quit handlers run while the player is still listed in online.
        this.runtime.playerEvents().fireQuit(player);
        this.online.remove(player.uniqueId());
    }

    /** Runs every repeating or delayed task once, as if its time had come. */
    public void runTimers() {
        // A copy is iterated, so a task that cancels itself or schedules another does not disturb
        // this pass, and new tasks wait for the next call.
        for (final Runnable timer : new ArrayList<>(this.timers)) {
            timer.run();
        }
    }

    @Override
    public PlatformType type() {
        return this.type;
    }

    @Override
    public String platformName() {
        return "Test";
    }

    @Override
    public String platformVersion() {
        return "1";
    }

    @Override
    public ServerVersion minecraftVersion() {
        return ServerVersion.of(1, 21, 4);
    }

    @Override
    public Path dataDirectory() {
        return this.data;
    }

    @Override
    public PluginLogger logger() {
        return new PluginLogger() {
            @Override public void info(final String message) { log.add("INFO " + message); }
            @Override public void warn(final String message) { log.add("WARN " + message); }
            @Override public void warn(final String message, final Throwable error) { log.add("WARN " + message + " " + error); }
            @Override public void error(final String message) { log.add("ERROR " + message); }
            @Override public void error(final String message, final Throwable error) { log.add("ERROR " + message + " " + error); }
            @Override public void debug(final String message) { }
            @Override public void setDebug(final boolean debug) { }
        };
    }

    @Override
    public PlatformScheduler scheduler() {
        return new PlatformScheduler() {
            // Both run synchronously, so work a module hands to async is finished before the call
            // returns and tests can check its results at once.
            @Override public void runSync(final Runnable task) { task.run(); }
            @Override public void runAsync(final Runnable task) { task.run(); }

            @Override
            public ScheduledTask runAsyncRepeating(final Runnable task, final long delay, final long period, final TimeUnit unit) {
                // Delay, period and unit are ignored, and the task runs once per runTimers call
                // until it is cancelled.
                return timer(task);
            }

            @Override
            public ScheduledTask runAsyncLater(final Runnable task, final long delay, final TimeUnit unit) {
                return timer(task);
            }
        };
    }

    private ScheduledTask timer(final Runnable task) {
        this.timers.add(task);
        // The returned task cancels by removing exactly this runnable from timers.
        return () -> this.timers.remove(task);
    }

    @Override
    public CommandRegistrar commands() {
        return new CommandRegistrar() {
            @Override
            public void register(final StaffCommand command) {
                // A later registration under the same name or alias replaces the earlier one.
                commands.put(command.name(), command);
                command.aliases().forEach(alias -> commands.put(alias, command));
            }

            @Override
            public void unregisterAll() {
                commands.clear();
            }
        };
    }

    @Override
    public Sender console() {
        return this.console;
    }

    @Override
    public Collection<? extends PlatformPlayer> onlinePlayers() {
        return this.online.values();
    }

    @Override
    public PlatformPlayer player(final UUID uniqueId) {
        return this.online.get(uniqueId);
    }

    @Override
    public PlatformPlayer player(final String name) {
        // Matching ignores case, and with several matches whichever the map yields first is
        // returned.
        return this.online.values().stream().filter(p -> p.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePermissions builtInPermissions() {
        // Null unless a test set offlinePermissions before start, and the same holds for economy.
        return this.offlinePermissions;
    }

    @Override
    public EconomyService economy() {
        return this.economy;
    }

    @Override
    public CompletableFuture<Boolean> executeConsoleCommand(final String command, final Consumer<String> output) {
        // Nothing is run: the command is only recorded and reported as succeeded, and output is
        // never called.
        this.consoleCommands.add(command);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public ClassLoader pluginClassLoader() {
        return TestPlatform.class.getClassLoader();
    }
}
