// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask): a handle to a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();

    boolean isCancelled();
}
