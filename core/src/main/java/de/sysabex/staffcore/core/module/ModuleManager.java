/*
 * Runs the module lifecycle in a fixed order. discover gathers bundled modules through
 * ServiceLoader and add-on jars into an id-keyed map. load applies modules.yml and the platform
 * filter, sorts the candidates and calls onLoad. enable runs migrations and onEnable, reload
 * re-reads configs, and disable shuts modules down in reverse. enableOrder is the list the later
 * phases walk; load puts in it only modules whose onLoad succeeded. The state of each LoadedModule
 * records how far the module got and why it stopped.
 */
package de.sysabex.staffcore.core.module;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.storage.migration.MigrationRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

/** Discovers, selects, and runs the module lifecycle. */
public final class ModuleManager {

    /**
     * Add-on jars are scanned for this standard service file by name and parsed by
     * readServiceFile, not through ServiceLoader.
     */
    private static final String SERVICE_FILE =
            "META-INF/services/" + StaffModule.class.getName();

    private final ModuleContext.ModuleHost host;
    private final PluginLogger logger;
    private final Map<String, LoadedModule> modules = new LinkedHashMap<>();
    private final List<LoadedModule> enableOrder = new ArrayList<>();
    /**
     * Add-on classloaders stay open while their modules run and are closed only in disable().
     */
    private final List<URLClassLoader> addonLoaders = new ArrayList<>();

    public ModuleManager(ModuleContext.ModuleHost host) {
        this.host = host;
        this.logger = host.platformAdapter().logger();
    }

    /** Discovers bundled modules and, if present, jars in {@code addonDirectory}. */
    public void discover(ClassLoader pluginClassLoader, Path addonDirectory) {
        ServiceLoader<StaffModule> bundled =
                ServiceLoader.load(StaffModule.class, pluginClassLoader);
        Iterator<StaffModule> iterator = bundled.iterator();
        // hasNext and next sit inside the try because ServiceLoader reports a broken provider as
        // ServiceConfigurationError from either call. Catching it per item logs that provider and
        // moves on to the next one.
        while (true) {
            try {
                if (!iterator.hasNext()) {
                    break;
                }
                add(iterator.next(), pluginClassLoader, "bundled");
            } catch (ServiceConfigurationError error) {
                logger.error("Could not instantiate bundled module", error);
            }
        }
        // Bundled modules are added before add-ons, so when ids clash the bundled module keeps the
        // id.
        discoverAddons(pluginClassLoader, addonDirectory);
    }

    /**
     * Registers one module. First registration wins on an id clash, keeping discovery
     * deterministic (later duplicates are logged and ignored).
     */
    public void add(StaffModule module, ClassLoader classLoader, String source) {
        ModuleInfo info;
        // Calling info() runs the module's builder, so an invalid or reserved id ends as a log
        // line instead of aborting discovery.
        try {
            info = module.info();
        } catch (RuntimeException ex) {
            logger.error("Module " + module.getClass().getName()
                    + " has invalid info", ex);
            return;
        }
        LoadedModule existing = modules.get(info.id());
        if (existing != null) {
            logger.error("Module id '" + info.id() + "' from " + source
                    + " is already provided by " + existing.source() + ", ignoring it");
            return;
        }
        modules.put(info.id(), new LoadedModule(module, classLoader, source));
    }

    private void discoverAddons(ClassLoader parent, Path directory) {
        if (directory == null || !Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.jar")) {
            for (Path jar : stream) {
                loadAddon(parent, jar);
            }
        } catch (IOException ex) {
            logger.error("Could not read add-on directory " + directory, ex);
        }
    }

    private void loadAddon(ClassLoader parent, Path jar) {
        String source = jar.getFileName().toString();
        try {
            // The loader is recorded before the jar is scanned, so disable() still closes it when
            // loading this add-on fails.
            URLClassLoader loader = new AddonClassLoader(jar.toUri().toURL(), parent);
            addonLoaders.add(loader);
            int found = 0;
            Enumeration<URL> files = loader.findResources(SERVICE_FILE);
            while (files.hasMoreElements()) {
                for (String className : readServiceFile(files.nextElement())) {
                    // The class is initialised with the add-on loader. A class that is not a
                    // StaffModule throws, and since the catch sits outside both loops, the rest of
                    // that jar is abandoned. Modules already added from that jar stay registered.
                    Class<?> type = Class.forName(className, true, loader);
                    if (!StaffModule.class.isAssignableFrom(type)) {
                        throw new IllegalStateException(
                                className + " does not implement StaffModule");
                    }
                    add((StaffModule) type.getDeclaredConstructor().newInstance(),
                            loader, source);
                    // found counts classes instantiated, including ones that add() then ignores as
                    // duplicates or for invalid info.
                    found++;
                }
            }
            if (found == 0) {
                logger.warn("Add-on " + source + " contains no StaffCore module");
            }
        } catch (Exception | LinkageError ex) {
            logger.error("Could not load add-on " + source, ex);
        }
    }

    private static List<String> readServiceFile(URL url) throws IOException {
        List<String> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Everything from '#' on is dropped and blank lines are skipped. For example, "
                // a.B # note" yields "a.B", and "# x" yields nothing.
                int comment = line.indexOf('#');
                String className = (comment >= 0 ? line.substring(0, comment) : line).trim();
                if (!className.isEmpty()) {
                    result.add(className);
                }
            }
        }
        return result;
    }

    /**
     * Selects and loads the modules: {@code modules.yml} (registering missing modules),
     * platform filter, dependency sort and {@code onLoad} in dependency order.
     */
    public void load(ModulesFile modulesFile, PlatformType platform) throws IOException {
        List<ModuleInfo> infos = new ArrayList<>();
        for (LoadedModule module : modules.values()) {
            infos.add(module.info());
        }
        // Every discovered module is handed to addMissing before any filtering, including ones
        // later switched off or unsupported.
        modulesFile.addMissing(infos);

        List<ModuleInfo> candidates = new ArrayList<>();
        for (LoadedModule module : modules.values()) {
            ModuleInfo info = module.info();
            // modules.yml is checked before the platform, so a module that is both switched off
            // and unsupported reads as DISABLED. Modules failing either check never reach the
            // sorter.
            if (!modulesFile.isEnabled(info.id(), info.enabledByDefault())) {
                module.state(ModuleState.DISABLED, "disabled in modules.yml");
            } else if (!info.supports(platform)) {
                module.state(ModuleState.UNSUPPORTED_PLATFORM, "not available on " + platform);
            } else {
                candidates.add(info);
            }
        }

        // Each id the sorter rejects gets the state and reason the sorter gives for it, and only
        // result.order() goes on to onLoad.
        ModuleSorter.Result result = ModuleSorter.sort(candidates);
        for (Map.Entry<String, ModuleState> entry : result.rejected().entrySet()) {
            LoadedModule module = modules.get(entry.getKey());
            module.state(entry.getValue(), result.reasons().get(entry.getKey()));
            logger.warn("Module " + entry.getKey() + " not loaded: " + module.reason());
        }

        // Cleared so a repeated load does not keep entries from an earlier pass.
        enableOrder.clear();
        for (ModuleInfo info : result.order()) {
            LoadedModule module = modules.get(info.id());
            // Checked again per module because a required module earlier in the order may have
            // just failed its onLoad.
            if (!dependenciesActive(module)) {
                continue;
            }
            // The context is attached before onLoad, so it exists even if onLoad throws. Its
            // config is loaded first so that config() already works inside onLoad.
            ModuleContext context = new ModuleContext(info, module.classLoader(), host);
            module.context(context);
            try {
                context.loadConfig();
                // Module messages are registered before onLoad.
                host.messageService().registerModule(info.id(), module.classLoader());
                module.module().onLoad(context);
                module.state(ModuleState.LOADED, null);
                enableOrder.add(module);
            } catch (Exception | LinkageError ex) {
                // A module that fails here is not added to enableOrder, so enable, reload and
                // disable never touch it.
                fail(module, "onLoad failed: " + ex, ex);
            }
        }
    }

    /**
     * Migrates and {@code onEnable}s the loaded modules. A module whose {@code onEnable} throws
     * is marked {@link ModuleState#FAILED} and its services and listeners are unregistered.
     */
    public void enable(MigrationRunner migrations) {
        for (LoadedModule module : enableOrder) {
            // Dependencies are checked again because a module earlier in this loop may have failed
            // its onEnable.
            if (module.state() != ModuleState.LOADED || !dependenciesActive(module)) {
                continue;
            }
            String id = module.info().id();
            try {
                // Migrations run under the module id with its own classloader before onEnable, and
                // a throwing migration fails the module the same way onEnable would.
                int applied = migrations.migrate(id, module.classLoader());
                if (applied > 0) {
                    logger.info("Applied " + applied + " migration(s) for module " + id);
                }
                module.module().onEnable(module.context());
                module.state(ModuleState.ENABLED, null);
                logger.info("Enabled module " + id + " " + module.info().version());
            } catch (Exception | LinkageError ex) {
                fail(module, "enable failed: " + ex.getMessage(), ex);
                // Whatever the module registered before throwing is removed under its id.
                // onDisable is never called for a module that failed here.
                host.services().unregisterAll(id);
                host.playerEvents().unregisterAll(id);
            }
        }
    }

    /** Reloads the config of every enabled module and calls {@code onReload}. */
    public void reload() {
        // Only ENABLED modules reload. A failure is only logged, and the module stays ENABLED,
        // possibly with a partly applied config.
        for (LoadedModule module : enableOrder) {
            if (module.state() != ModuleState.ENABLED) {
                continue;
            }
            try {
                module.context().loadConfig();
                module.module().onReload(module.context());
            } catch (Exception | LinkageError ex) {
                logger.error("Reload of module " + module.info().id() + " failed", ex);
            }
        }
    }

    /** Disables the enabled modules in reverse order and closes the add-on classloaders. */
    public void disable() {
        // A reversed copy, so modules shut down in the opposite order to the one they were enabled
        // in, dependents before what they depend on.
        List<LoadedModule> reverse = new ArrayList<>(enableOrder);
        Collections.reverse(reverse);
        for (LoadedModule module : reverse) {
            if (module.state() != ModuleState.ENABLED) {
                continue;
            }
            try {
                module.module().onDisable(module.context());
            } catch (Exception | LinkageError ex) {
                logger.error("Disable of module " + module.info().id() + " failed", ex);
            }
            // Removes whatever services and listeners the module left registered.
            host.services().unregisterAll(module.info().id());
            host.playerEvents().unregisterAll(module.info().id());
            // After disabling, a module goes back to LOADED with this reason. DISABLED is kept for
            // modules switched off in modules.yml.
            module.state(ModuleState.LOADED, "disabled on shutdown");
        }
        // Cleared, so enable() after disable() does nothing until load runs again.
        enableOrder.clear();
        for (URLClassLoader loader : addonLoaders) {
            try {
                // Close failures are ignored so that every remaining loader still gets closed.
                loader.close();
            } catch (IOException ignored) {
            }
        }
        addonLoaders.clear();
    }

    public List<LoadedModule> modules() {
        // A snapshot copy in discovery order, so callers never see later changes to the map.
        return Collections.unmodifiableList(new ArrayList<>(modules.values()));
    }

    /**
     * Lists only ENABLED ids, in enable order; an id that failed or was skipped is left out.
     */
    public Set<String> enabledIds() {
        Set<String> result = new LinkedHashSet<>();
        for (LoadedModule module : enableOrder) {
            if (module.state() == ModuleState.ENABLED) {
                result.add(module.info().id());
            }
        }
        return result;
    }

    public boolean isEnabled(String id) {
        LoadedModule module = modules.get(id);
        return module != null && module.state() == ModuleState.ENABLED;
    }

    /**
     * Stops at the first required id that is missing from the map or not active, and marks this
     * module MISSING_DEPENDENCY with that id. Soft dependencies are never checked here.
     */
    private boolean dependenciesActive(LoadedModule module) {
        for (String dependency : module.info().depends()) {
            LoadedModule required = modules.get(dependency);
            if (required == null || !required.state().isActive()) {
                module.state(ModuleState.MISSING_DEPENDENCY,
                        "required module '" + dependency + "' is not active");
                logger.warn("Module " + module.info().id() + " skipped: " + module.reason());
                return false;
            }
        }
        return true;
    }

    private void fail(LoadedModule module, String reason, Throwable error) {
        module.state(ModuleState.FAILED, reason);
        logger.error("Module " + module.info().id() + " failed: " + reason, error);
    }
}
