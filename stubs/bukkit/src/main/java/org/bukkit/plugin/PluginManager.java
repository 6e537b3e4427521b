// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager), only the members StaffCore and
// adventure-platform-bukkit call, plus callEvent and getPlugins for the stand-in's own use.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** Registers every public @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    void callEvent(Event event);
}
