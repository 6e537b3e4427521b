// Stand-in for the Velocity API (com.velocitypowered.api.proxy.ProxyServer), only what StaffCore uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {

    EventManager getEventManager();

    ProxyVersion getVersion();

    CommandManager getCommandManager();

    CommandSource getConsoleCommandSource();

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(UUID uniqueId);

    /** Exact name, case-insensitive. */
    Optional<Player> getPlayer(String username);

    Scheduler getScheduler();
}
