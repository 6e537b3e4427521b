// Stand-in for the Bukkit API (org.bukkit.plugin.RegisteredServiceProvider): one registered service.
package org.bukkit.plugin;

/**
 * Unlike Bukkit's class, this one does not implement Comparable by priority.
 */
public final class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(final Class<T> service, final T provider, final ServicePriority priority,
                                     final Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
