package de.sysabex.staffcore.core.module;

import de.sysabex.staffcore.api.StaffCore;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.command.SubcommandRegistry;
import de.sysabex.staffcore.core.config.ConfigFiles;
import de.sysabex.staffcore.core.config.CoreConfig;
import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.core.i18n.MessageService;
import de.sysabex.staffcore.core.i18n.Messages;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PlayerVisibility;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.premium.LicensedModules;
import de.sysabex.staffcore.core.staff.EvidenceRequests;
import de.sysabex.staffcore.core.storage.Database;
import de.sysabex.staffcore.core.storage.Outbox;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.util.TimeFormat;
import de.sysabex.staffcore.libs.configurate.CommentedConfigurationNode;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Per-module facade onto the platform, services, and i18n. */
public final class ModuleContext {

    /** Internal host services a module context is built from. */
    public interface ModuleHost {
        Platform platformAdapter();
        StaffCore api();
        CoreConfig coreConfig();
        Database database();
        MessageService messageService();
        CommandRegistry commandRegistry();
        ServiceRegistry services();
        PlayerEvents playerEvents();
        Outbox outbox();
        SubcommandRegistry subcommands();
        /**
         * Hosts may leave these two out. licensedModules() then returns null to the module, while
         * evidenceRequests() substitutes a fresh instance.
         */
        default EvidenceRequests evidenceRequests() { return null; }
        default LicensedModules licensedModules() { return null; }
    }

    private final ModuleInfo info;
    private final ClassLoader classLoader;
    private final ModuleHost host;
    private final PluginLogger logger;
    private final Messages messages;
    private volatile CommentedConfigurationNode config;
    private volatile Sql sql;

    ModuleContext(ModuleInfo info, ClassLoader classLoader, ModuleHost host) {
        this.info = info;
        this.classLoader = classLoader;
        this.host = host;
        // Every line logged through logger() starts with the module id, e.g. "[reports] started"
        // for id reports.
        this.logger = new PrefixedLogger(host.platformAdapter().logger(),
                "[" + info.id() + "] ");
        // Bound once to this module's id. coreMessages() instead looks up "core" on each call.
        this.messages = host.messageService().forModule(info.id());
    }

    public ModuleInfo info() {
        return info;
    }

    public Platform platform() {
        return host.platformAdapter();
    }

    public StaffCore staffCore() {
        return host.api();
    }

    public PluginLogger logger() {
        return logger;
    }

    public PlatformScheduler scheduler() {
        return host.platformAdapter().scheduler();
    }

    /** The module config ({@code config/<id>.yml}), loaded before {@code onLoad}. */
    public ConfigurationNode config() {
        // Null until loadConfig() has run. The manager calls it just before onLoad, so a call from
        // a module constructor throws.
        if (config == null) {
            throw new IllegalStateException("Config is loaded before onLoad");
        }
        return config;
    }

    /** The core {@code config.yml}, read-only. */
    public CoreConfig coreConfig() {
        return host.coreConfig();
    }

    /** This module's own messages. */
    public Messages messages() {
        return messages;
    }

    /** The core's own messages. */
    public Messages coreMessages() {
        return host.messageService().forModule("core");
    }

    /** @throws IllegalStateException before the database has been opened. */
    public Database database() {
        // The host returns null until the database is open, which is after onLoad.
        Database database = host.database();
        if (database == null) {
            throw new IllegalStateException("Database is available from onEnable on");
        }
        return database;
    }

    /** The module's private data directory, created on demand. */
    public Path dataDirectory() throws IOException {
        // Resolves to <data directory>/data/<id>. createDirectories does nothing if the directory
        // exists, but it throws if a plain file already sits at that path.
        Path directory = host.platformAdapter().dataDirectory()
                .resolve("data").resolve(info.id());
        Files.createDirectories(directory);
        return directory;
    }

    /** SQL helpers over the shared database, recreated when the database changes. */
    public Sql sql() {
        // The volatile field is read once into a local. The identity check makes a newly opened
        // Database get a fresh Sql. Two racing callers may each build one; either way it wraps the
        // current database.
        Sql current = sql;
        if (current == null || current.database() != database()) {
            current = new Sql(database());
            sql = current;
        }
        return current;
    }

    /** Game events registered under this module's id. */
    public ModuleEvents events() {
        // A new wrapper on each call. Every registration is tagged with this module's id, so
        // unregisterAll(id) in the manager removes it.
        return new ModuleEvents(host.playerEvents(), info.id());
    }

    /** The configured date and time format. */
    public TimeFormat timeFormat() {
        return host.coreConfig().timeFormat();
    }

    /** Sends a module message to the console and to every online player that has {@code permission}. */
    public void notify(String permission, String key, TagResolver... resolvers) {
        Platform platform = host.platformAdapter();
        // The console always gets the message whatever the permission. A null permission sends it
        // to every online player.
        messages.send(platform.console(), key, resolvers);
        for (PlatformPlayer player : platform.onlinePlayers()) {
            if (permission == null || player.hasPermission(permission)) {
                messages.send(player, key, resolvers);
            }
        }
    }

    /**
     * Runs a command task off the game thread, turning an unexpected failure into a logged
     * error plus a generic message to the sender.
     */
    public void async(Sender sender, Runnable task) {
        // Only RuntimeException and LinkageError are caught; other Errors reach the scheduler. A
        // null sender is logged as "-" and gets no message.
        scheduler().runAsync(() -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError ex) {
                logger().error("Error while handling a command of "
                        + (sender == null ? "-" : sender.name()), ex);
                if (sender != null) {
                    host.messageService().send(sender, "core", "general.error");
                }
            }
        });
    }

    /** The licensed modules, or {@code null} if the host provides none. */
    public LicensedModules licensedModules() {
        return host.licensedModules();
    }

    public Outbox outbox() {
        return host.outbox();
    }

    /** The host's evidence-request bridge, or a fresh one if the host provides none. */
    public EvidenceRequests evidenceRequests() {
        EvidenceRequests requests = host.evidenceRequests();
        // Without a host bridge every call returns a new instance, so nothing is shared between
        // calls.
        return requests == null ? new EvidenceRequests() : requests;
    }

    /** Registers a sub-command with the host's sub-command registry. */
    public void registerSubcommand(StaffCommand command) {
        host.subcommands().register(command);
    }

    public void registerCommand(StaffCommand command) {
        commands().register(command);
    }

    public <T> void registerService(Class<T> type, T implementation) {
        // Registered under this module's id, so it is removed when the module fails to enable or
        // is disabled.
        host.services().register(info.id(), type, implementation);
    }

    /**
     * A handle to another (soft-dependent) module's service that resolves at call time, so it
     * survives service replacement across reloads and reads as "not available" while the
     * providing module is disabled or unloaded.
     */
    public <T> LazyService<T> lazyService(Class<T> type) {
        // Looks into the shared host registry, not only this module's services.
        return new LazyService<>(host.services(), type);
    }

    public CommandRegistry commands() {
        return host.commandRegistry();
    }

    /**
     * Prefix-filtered list of online players for tab completion. With a PlayerVisibility
     * service present, senders with a unique id only get players visible to them.
     */
    public List<String> playerSuggestions(Sender sender, String input) {
        // Filtering applies only when the service exists and the sender has a unique id. Otherwise
        // every online player is listed. The sender must not be null.
        Optional<PlayerVisibility> visibility =
                staffCore().service(PlayerVisibility.class);
        List<String> names = new ArrayList<>();
        for (PlatformPlayer player : platform().onlinePlayers()) {
            if (visibility.isPresent() && sender.uniqueId() != null
                    && !visibility.get().canSee(sender, player)) {
                continue;
            }
            names.add(player.name());
        }
        // Sorted before filtering, ignoring case, so "alice" comes before "Bob".
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return CommandRegistry.filter(names, input);
    }

    /** The module's own classloader. */
    public ClassLoader classLoader() {
        return classLoader;
    }

    void loadConfig() throws IOException {
        // The default is looked up as a classpath resource in the module's loader. If it is
        // absent, null is passed and the file is loaded without defaults.
        String resource = "config/" + info.id() + ".yml";
        Path file = host.platformAdapter().dataDirectory()
                .resolve("config").resolve(info.id() + ".yml");
        // Replaced with a single write, so config() returns either the whole old tree or the whole
        // new one.
        config = ConfigFiles.loadWithDefaults(file, classLoader,
                classLoader.getResource(resource) != null ? resource : null);
    }

    /** Forwards everything, adding the module prefix to outgoing lines. */
    private static final class PrefixedLogger implements PluginLogger {

        private final PluginLogger delegate;
        private final String prefix;

        private PrefixedLogger(PluginLogger delegate, String prefix) {
            this.delegate = delegate;
            this.prefix = prefix;
        }

        @Override public void info(String message) { delegate.info(prefix + message); }
        @Override public void warn(String message) { delegate.warn(prefix + message); }
        @Override public void warn(String message, Throwable throwable) { delegate.warn(prefix + message, throwable); }
        @Override public void error(String message) { delegate.error(prefix + message); }
        @Override public void error(String message, Throwable throwable) { delegate.error(prefix + message, throwable); }
        @Override public void debug(String message) { delegate.debug(prefix + message); }
        @Override public void setDebug(boolean debug) { delegate.setDebug(debug); }
    }
}
