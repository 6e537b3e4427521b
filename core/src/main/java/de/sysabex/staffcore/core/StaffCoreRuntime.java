/*
 * Runs the plugin's lifecycle and serves as both the public StaffCore API and the host through
 * which modules reach shared services. enable works in a fixed order: config, messages, module
 * discovery and licensing, modules.yml, database and migrations, module enabling, evidence
 * requests, the root command, and last publication through StaffCoreProvider. Config, modules.yml
 * and database failures surface as StartupException. reload refreshes config, messages and modules
 * but not storage, and disable tears down in reverse with the API unregistered first.
 */
package de.sysabex.staffcore.core;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.api.StaffCore;
import de.sysabex.staffcore.api.StaffCoreProvider;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCoreCommand;
import de.sysabex.staffcore.core.command.SubcommandRegistry;
import de.sysabex.staffcore.core.config.ConfigFiles;
import de.sysabex.staffcore.core.config.CoreConfig;
import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.core.hook.LuckPermsHook;
import de.sysabex.staffcore.core.i18n.MessageService;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleManager;
import de.sysabex.staffcore.core.module.ModulesFile;
import de.sysabex.staffcore.core.module.ServiceRegistry;
import de.sysabex.staffcore.core.platform.EconomyService;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.premium.LicensedModules;
import de.sysabex.staffcore.core.staff.EvidenceRecorder;
import de.sysabex.staffcore.core.staff.EvidenceRequests;
import de.sysabex.staffcore.core.storage.Database;
import de.sysabex.staffcore.core.storage.Outbox;
import de.sysabex.staffcore.core.storage.migration.MigrationRunner;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class StaffCoreRuntime implements StaffCore, ModuleContext.ModuleHost {

    public static final String CORE_MODULE = "core";

    private final Platform platform;
    private final PluginLogger logger;
    private final MessageService messageService;
    private final ServiceRegistry services = new ServiceRegistry();
    private final CommandRegistry commandRegistry;
    private final ModuleManager moduleManager;
    /**
     * Not final because it is built in enable, once the data directory and the bundled public key
     * are at hand; it is null until then.
     */
    private LicensedModules licensedModules;
    private final PlayerEvents playerEvents;
    private final Outbox outbox = new Outbox();
    private final EvidenceRequests evidenceRequests = new EvidenceRequests();
    private final SubcommandRegistry subcommands = new SubcommandRegistry();

    /**
     * Volatile so that a config replaced by reload, or a database set or cleared by the lifecycle,
     * becomes visible to other threads reading through the host accessors.
     */
    private volatile CoreConfig config;
    private volatile Database database;

    public StaffCoreRuntime(Platform platform) {
        this.platform = platform;
        this.logger = platform.logger();
        this.messageService = new MessageService(platform.dataDirectory(), logger);
        this.commandRegistry = new CommandRegistry(platform.commands(), logger);
        this.playerEvents = new PlayerEvents(logger);
        this.moduleManager = new ModuleManager(this);
    }

    public void enable() throws StartupException {
        final long start = System.currentTimeMillis();
        final Path data = platform.dataDirectory();

        try {
            // Creates the data directory first, so that config.yml and the later files all resolve
            // under an existing path.
            Files.createDirectories(data);
            loadConfig();
        } catch (IOException | RuntimeException ex) {
            throw new StartupException("Could not load config.yml: " + ex.getMessage(), ex);
        }

        // Locale settings come from the config, so this must follow loadConfig. The core message
        // bundle is registered before any module is discovered.
        messageService.configure(config.defaultLocale(), config.useClientLocale());
        messageService.registerModule(CORE_MODULE, platform.pluginClassLoader());

        moduleManager.discover(platform.pluginClassLoader(), data.resolve("modules"));

        // Licensed modules are loaded into the module manager after discovery and before
        // modules.yml is applied, so they join the same enable pass.
        licensedModules = new LicensedModules(data, LicensedModules.bundledPublicKey(platform.pluginClassLoader()));
        final List<String> licensed = licensedModules.load(moduleManager, platform.pluginClassLoader(), logger);
        if (!licensed.isEmpty()) {
            logger.info("Licensed modules: " + String.join(", ", licensed));
        }

        try {
            final ModulesFile modulesFile = new ModulesFile(data.resolve("modules.yml"));
            modulesFile.load();
            moduleManager.load(modulesFile, platform.type());
        } catch (IOException | RuntimeException ex) {
            throw new StartupException("Could not load modules.yml: " + ex.getMessage(), ex);
        }

        try {
            // Every step from here on needs the open database. If any step throws, the catch
            // closes it, so a failed start leaves no connection open.
            database = Database.open(config.storage(), data, platform.pluginClassLoader(), logger);
            outbox.attach(database);

            // Hooks register OfflinePermissions and EconomyService before modules are enabled, so
            // modules can find them in the service registry.
            registerHooks();

            final MigrationRunner migrations = new MigrationRunner(database, logger);
            // Core schema migrations run first. moduleManager.enable then receives the same
            // runner.
            final int applied = migrations.migrate(CORE_MODULE, platform.pluginClassLoader());
            if (applied > 0) {
                logger.info("Applied " + applied + " core migration(s)");
            }

            moduleManager.enable(migrations);

            // The recorder is passed as a supplier that queries the service registry when invoked.
            // A recorder registered by a module is therefore found, and the supplier yields null
            // while none is registered.
            evidenceRequests.start(
                    database, config.mode(), platform.scheduler(),
                    () -> services.get(EvidenceRecorder.class).orElse(null),
                    logger
            );
        } catch (Exception ex) {
            closeDatabase();
            throw new StartupException("Database setup failed: " + ex.getMessage(), ex);
        }

        // Registered only after startup has succeeded, so a failed enable exposes no /staffcore
        // command.
        commandRegistry.register(new StaffCoreCommand(this, subcommands));

        // Published last, so StaffCoreProvider.get never hands out a half-started runtime.
        StaffCoreProvider.register(this);

        logger.info("StaffCore " + version() + " enabled on " + platform.platformName() + " " + platform.platformVersion()
                + " (" + moduleManager.enabledIds().size() + " module(s), " + (System.currentTimeMillis() - start) + " ms)");
    }

    /**
     * Returns false instead of throwing. A parse failure keeps the previous config, because the
     * field is assigned only after CoreConfig.from succeeds. A later failure keeps the new config.
     */
    public boolean reload() {
        try {
            final CoreConfig previous = this.config;
            loadConfig();

            // The database opened at startup is kept, so storage changes are only warned about,
            // not applied.
            if (previous != null && !sameStorage(previous, config)) {
                logger.warn("Storage settings changed, they take effect after a restart");
            }

            messageService.configure(config.defaultLocale(), config.useClientLocale());
            messageService.reload();

            moduleManager.reload();
            return true;
        } catch (IOException | RuntimeException ex) {
            logger.error("Reload failed: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Unregisters the API first, so StaffCoreProvider stops handing out the runtime before
     * teardown begins. The database is closed last, after modules and the outbox are stopped.
     */
    public void disable() {
        StaffCoreProvider.unregister();

        evidenceRequests.stop();
        moduleManager.disable();

        // Errors while unregistering commands are logged and skipped, so services, listeners and
        // the database are still released.
        try {
            commandRegistry.unregisterAll();
        } catch (RuntimeException ex) {
            logger.warn("Could not unregister commands", ex);
        }

        services.clear();
        playerEvents.clear();
        subcommands.clear();

        // The outbox is disabled and detached before the close, so it keeps no reference to a
        // closed database.
        outbox.setEnabled(false);
        outbox.attach(null);
        closeDatabase();
    }

    /**
     * Each integration has its own try block. A failure in one, including a LinkageError from an
     * absent optional library, still lets the other register.
     */
    private void registerHooks() {
        try {
            OfflinePermissions offline = LuckPermsHook.detect(platform.pluginClassLoader(), logger);
            // Without the LuckPerms hook, the platform's built-in offline permissions are used.
            // When both are null, no OfflinePermissions service is registered.
            if (offline == null) {
                offline = platform.builtInPermissions();
            }
            if (offline != null) {
                services.register(CORE_MODULE, OfflinePermissions.class, offline);
            }
        } catch (RuntimeException | LinkageError ex) {
            logger.warn("Could not set up the LuckPerms integration", ex);
        }

        try {
            final EconomyService economy = platform.economy();
            if (economy != null) {
                services.register(CORE_MODULE, EconomyService.class, economy);
            }
        } catch (RuntimeException | LinkageError ex) {
            logger.warn("Could not set up the economy integration", ex);
        }
    }

    private void loadConfig() throws IOException {
        final ConfigurationNode node = ConfigFiles.loadWithDefaults(
                platform.dataDirectory().resolve("config.yml"),
                platform.pluginClassLoader(),
                "config.yml"
        );

        this.config = CoreConfig.from(node);
        // Debug logging follows the newly loaded config, so a reload can switch it on or off.
        this.logger.setDebug(this.config.debug());
    }

    /**
     * The field is cleared before close, so database() already returns null during shutdown, and a
     * second call closes nothing.
     */
    private void closeDatabase() {
        final Database current = this.database;
        this.database = null;

        if (current != null) {
            current.close();
        }
    }

    /**
     * Compares the storage settings field by field. For example, changing only the port from 3306
     * to 3307 returns false, which triggers the restart warning.
     */
    private static boolean sameStorage(CoreConfig before, CoreConfig after) {
        return before.storage().type() == after.storage().type()
                && before.storage().tablePrefix().equals(after.storage().tablePrefix())
                && before.storage().host().equals(after.storage().host())
                && before.storage().port() == after.storage().port()
                && before.storage().database().equals(after.storage().database())
                && before.storage().sqliteFile().equals(after.storage().sqliteFile());
    }

    public ModuleManager moduleManager() {
        return this.moduleManager;
    }

    @Override
    public String version() {
        return BuildInfo.version();
    }

    @Override
    public PlatformType platform() {
        return this.platform.type();
    }

    @Override
    public Set<String> enabledModules() {
        return this.moduleManager.enabledIds();
    }

    @Override
    public boolean isModuleEnabled(String moduleId) {
        return this.moduleManager.isEnabled(moduleId);
    }

    @Override
    public <T> Optional<T> service(Class<T> type) {
        return this.services.get(type);
    }

    @Override
    public Platform platformAdapter() {
        return this.platform;
    }

    @Override
    public StaffCore api() {
        return this;
    }

    @Override
    public CoreConfig coreConfig() {
        return this.config;
    }

    /**
     * Null before enable opens storage, after a failed setup, and after disable.
     */
    @Override
    public Database database() {
        return this.database;
    }

    @Override
    public MessageService messageService() {
        return this.messageService;
    }

    @Override
    public CommandRegistry commandRegistry() {
        return this.commandRegistry;
    }

    @Override
    public ServiceRegistry services() {
        return this.services;
    }

    @Override
    public EvidenceRequests evidenceRequests() {
        return this.evidenceRequests;
    }

    @Override
    public Outbox outbox() {
        return this.outbox;
    }

    @Override
    public SubcommandRegistry subcommands() {
        return this.subcommands;
    }

    @Override
    public PlayerEvents playerEvents() {
        return this.playerEvents;
    }

    @Override
    public LicensedModules licensedModules() {
        return this.licensedModules;
    }
}
