// Stand-in for the Bukkit API (org.bukkit.Bukkit): static access to the running server, only the
// members StaffCore and adventure-platform-bukkit call, plus Paper/Folia's region scheduler getters.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * setServer replaces or clears the server any number of times, unlike Bukkit, which throws
 * UnsupportedOperationException once a server has been set.
 */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set by the stand-in server when it starts, cleared (null) when it stops. */
    public static void setServer(final Server value) {
        server = value;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static Player getPlayer(final UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(final String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(final UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static World getWorld(final String name) {
        return server.getWorld(name);
    }

    public static Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        return server.createInventory(holder, size, title);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static boolean isOwnedByCurrentRegion(final Entity entity) {
        return server.isOwnedByCurrentRegion(entity);
    }
}
