// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin), only the members StaffCore and
// adventure-platform-bukkit call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Server getServer();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    File getDataFolder();

    void onEnable();

    void onDisable();
}
