// Stand-in for the Bukkit plugin manager and loader: loads every jar of the plugins folder by its
// plugin.yml (depend/softdepend order), gives each plugin its data folder, logger and class loader,
// registers event handlers and calls events.
package de.sysabex.standin.bukkit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class StandinPluginManager implements PluginManager {

    private final StandinServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();

    StandinPluginManager(final StandinServer server) {
        this.server = server;
    }

    /** Loads the jars of the folder in dependency order; returns the plugins in that order. */
    List<JavaPlugin> load(final File folder) {
        final Map<String, Object[]> found = new LinkedHashMap<>();
        final File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return new ArrayList<>();
        }
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                final ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) {
                    server.log("WARN", "Server", "Skipping " + jar.getName() + ": no plugin.yml");
                    continue;
                }
                final PluginDescriptionFile description;
                try (InputStream in = file.getInputStream(entry)) {
                    description = new PluginDescriptionFile(new Yaml().<Map<String, Object>>load(in));
                }
                if (server.isFolia() && !description.isFoliaSupported()) {
                    server.log("WARN", "Server", "Skipping " + description.getFullName()
                            + ": it is not marked as supporting Folia");
                    continue;
                }
                if (found.containsKey(description.getName())) {
                    server.log("WARN", "Server", "Skipping " + jar.getName() + ": another jar is already named "
                            + description.getName());
                    continue;
                }
                found.put(description.getName(), new Object[]{jar, description});
            } catch (Exception ex) {
                server.log("WARN", "Server", "Could not read " + jar.getName(), ex);
            }
        }
        final List<JavaPlugin> ordered = new ArrayList<>();
        while (!found.isEmpty()) {
            String next = null;
            for (Map.Entry<String, Object[]> entry : found.entrySet()) {
                final PluginDescriptionFile description = (PluginDescriptionFile) entry.getValue()[1];
                // Ordering uses only depend and softdepend, so loadbefore entries have no effect
                // here, unlike Bukkit.
                final List<String> before = new ArrayList<>(description.getDepend());
                before.addAll(description.getSoftDepend());
                before.retainAll(found.keySet());
                if (before.isEmpty()) {
                    next = entry.getKey();
                    break;
                }
            }
            if (next == null) {
                server.log("WARN", "Server", "Circular dependencies between " + found.keySet());
                next = found.keySet().iterator().next();
            }
            final Object[] candidate = found.remove(next);
            final JavaPlugin plugin = instantiate((File) candidate[0], (PluginDescriptionFile) candidate[1]);
            if (plugin != null) {
                ordered.add(plugin);
            }
        }
        return ordered;
    }

    private JavaPlugin instantiate(final File jar, final PluginDescriptionFile description) {
        for (String depend : description.getDepend()) {
            if (!plugins.containsKey(depend)) {
                server.log("WARN", "Server", "Could not load " + description.getFullName() + ": needs " + depend);
                return null;
            }
        }
        server.log("INFO", "Server", "Loading " + description.getFullName());
        try {
            final PluginLoader loader = new PluginLoader(jar.toURI().toURL());
            loaders.add(loader);
            final JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(jar.getParentFile(), description.getName()),
                    server.pluginLogger(description.getName()));
            plugins.put(description.getName(), plugin);
            return plugin;
        } catch (Exception | LinkageError ex) {
            server.log("WARN", "Server", "Could not load " + description.getFullName(), ex);
            return null;
        }
    }

    Map<String, String> permissionDefaults() {
        final Map<String, String> defaults = new LinkedHashMap<>();
        for (JavaPlugin plugin : plugins.values()) {
            defaults.putAll(plugin.getDescription().getPermissionDefaults());
        }
        return defaults;
    }

    @Override
    public Plugin getPlugin(final String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(final String name) {
        final Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(final Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.log("INFO", "Server", "Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.log("ERROR", "Server", "Error while enabling " + plugin.getDescription().getFullName(), ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(final Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.log("INFO", "Server", "Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.log("ERROR", "Server", "Error while disabling " + plugin.getDescription().getFullName(), ex);
        }
        server.scheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                final EventHandler handler = method.getAnnotation(EventHandler.class);
                // Methods with the wrong signature are skipped silently, while Bukkit logs each
                // one as an invalid EventHandler method signature.
                if (handler == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(),
                        (target, event) -> {
                            try {
                                method.invoke(target, event);
                            } catch (InvocationTargetException ex) {
                                throw new EventException(ex.getCause());
                            } catch (IllegalAccessException ex) {
                                throw new EventException(ex);
                            }
                        }, plugin, handler.ignoreCancelled());
            }
        }
    }

    @Override
    public void registerEvent(final Class<? extends Event> event, final Listener listener, final EventPriority priority,
                              final EventExecutor executor, final Plugin plugin, final boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            // Throws IllegalStateException for a disabled plugin, while Bukkit throws
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin " + plugin.getName() + " tried to register a listener while disabled");
        }
        // The executor sees only events of the registered type, as with Bukkit's per-class handler lists.
        HandlerList.register(event, listener, priority, (target, fired) -> {
            if (event.isInstance(fired)) {
                executor.execute(target, fired);
            }
        }, plugin, ignoreCancelled);
    }

    @Override
    public void callEvent(final Event event) {
        // There is no thread check: any thread may call a synchronous event here, while Bukkit
        // throws IllegalStateException when one is called off the main thread.
        HandlerList.call(event, (plugin, error) -> server.log("ERROR", "Server",
                "Could not pass event " + event.getEventName() + " to " + plugin.getName(), error));
    }

    /** A plugin's class loader: its own jar after the server's classes, then the other plugins' jars. */
    private final class PluginLoader extends URLClassLoader {

        static {
            ClassLoader.registerAsParallelCapable();
        }

        PluginLoader(final URL jar) {
            super(new URL[]{jar}, StandinServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException notOwn) {
                for (PluginLoader other : loaders) {
                    if (other != this) {
                        final Class<?> found = other.own(name);
                        if (found != null) {
                            return found;
                        }
                    }
                }
                throw notOwn;
            }
        }

        private Class<?> own(final String name) {
            synchronized (getClassLoadingLock(name)) {
                final Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try {
                    return super.findClass(name);
                } catch (ClassNotFoundException absent) {
                    return null;
                }
            }
        }
    }
}
