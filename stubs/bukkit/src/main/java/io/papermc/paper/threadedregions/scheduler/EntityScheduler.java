// Stand-in for the Folia API (io.papermc.paper.threadedregions.scheduler.EntityScheduler): tasks
// that run on the thread owning one entity.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    /** Runs the task on the next tick; retired runs instead when the entity is gone by then. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
