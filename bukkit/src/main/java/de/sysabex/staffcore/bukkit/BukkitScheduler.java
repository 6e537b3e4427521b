package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.platform.PlatformScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Bukkit scheduler with Folia region semantics. */
public interface BukkitScheduler extends PlatformScheduler {

    /** Runs the task on the thread that owns the player. */
    void runFor(Player player, Runnable task);

    /** Runs the task for the player on a later tick. */
    void runForNextTick(Player player, Runnable task);

    /** Whether the calling thread may safely mutate the player right now. */
    default boolean owns(Player player) {
        // Without regions, the primary thread owns every player.
        return Bukkit.isPrimaryThread();
    }

    String name();

    /** Whether the server schedules work by region. */
    default boolean regionized() {
        // Teleports use this to pick teleportAsync over the synchronous teleport.
        return false;
    }
}
