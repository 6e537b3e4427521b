// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager), only the members StaffCore and
// the Vault stand-in call.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    /** The registration with the highest priority, null when there is none. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
