// Stand-in for the Folia API (io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler),
// only the members StaffCore calls. Times are in ticks.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable task);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
