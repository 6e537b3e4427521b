// Stand-in for the Bukkit API (org.bukkit.entity.Entity), only the members StaffCore calls,
// including Paper's teleportAsync and Folia's per-entity scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    EntityScheduler getScheduler();
}
