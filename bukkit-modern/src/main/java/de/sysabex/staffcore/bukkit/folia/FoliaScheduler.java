package de.sysabex.staffcore.bukkit.folia;

import de.sysabex.staffcore.bukkit.BukkitScheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The Folia scheduler adapter.
 *
 * <p>Global work -> the {@link Bukkit#getGlobalRegionScheduler() global region scheduler}
 * ({@link #runSync runSync}, {@link #runSyncRepeating runSyncRepeating}); work on a known player ->
 * {@link #runFor runFor} / {@link #runForNextTick runForNextTick}, which run directly when the current
 * region owns the player and otherwise use the player's own scheduler; background work -> the
 * async scheduler.</p>
 */
public final class FoliaScheduler implements BukkitScheduler {

  private final Plugin plugin;

  public FoliaScheduler(final Plugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void runSync(final Runnable task) {
    Bukkit.getGlobalRegionScheduler().execute(this.plugin, task);
  }

  @Override
  public void runFor(final Player player, final Runnable task) {
    // When the current region already owns the player the task runs inline before this method
    // returns; otherwise it is queued on the player's scheduler and runs later on another thread.
    if (Bukkit.isOwnedByCurrentRegion(player)) {
      task.run();
      return;
    }
    runForNextTick(player, task);
  }

  @Override
  public void runForNextTick(final Player player, final Runnable task) {
    // No retired callback: nothing runs if the player is removed before the task executes.
    player.getScheduler().run(this.plugin, scheduledTask -> task.run(), null);
  }

  @Override
  public void runAsync(final Runnable task) {
    Bukkit.getAsyncScheduler().runNow(this.plugin, scheduledTask -> task.run());
  }

  @Override
  public de.sysabex.staffcore.core.platform.ScheduledTask runAsyncLater(final Runnable task, final long delay,
                                                                         final TimeUnit unit) {
    // Delays below one millisecond become 1 ms: for example, 500 microseconds converts to 0 ms and
    // is raised to 1.
    final ScheduledTask handle =
        Bukkit.getAsyncScheduler().runDelayed(this.plugin,
            scheduledTask -> task.run(),
            Math.max(1L, unit.toMillis(delay)),
            TimeUnit.MILLISECONDS);
    // Cancelling the returned handle cancels the underlying async task.
    return handle::cancel;
  }

  @Override
  public de.sysabex.staffcore.core.platform.ScheduledTask runAsyncRepeating(final Runnable task, final long delay,
                                                                             final long period,
                                                                             final TimeUnit unit) {
    // Both delay and period are clamped to at least 1 ms, so a zero period never schedules a tight
    // loop.
    final ScheduledTask handle =
        Bukkit.getAsyncScheduler().runAtFixedRate(this.plugin,
            scheduledTask -> task.run(),
            Math.max(1L, unit.toMillis(delay)),
            Math.max(1L, unit.toMillis(period)),
            TimeUnit.MILLISECONDS);
    return handle::cancel;
  }

  /**
   * A delay or period of 0 ticks is raised to 1 tick.
   */
  @Override
  public de.sysabex.staffcore.core.platform.ScheduledTask runSyncRepeating(final Runnable task,
                                                                            final long delayTicks,
                                                                            final long periodTicks) {
    // Runs on the global region, not on a player's region.
    final ScheduledTask handle =
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this.plugin,
            scheduledTask -> task.run(),
            Math.max(1L, delayTicks),
            Math.max(1L, periodTicks));
    // Failures while cancelling are ignored.
    return () -> {
      try {
        handle.cancel();
      } catch (final RuntimeException ignored) {
      }
    };
  }

  @Override
  public boolean owns(final Player player) {
    // This is the same ownership test runFor uses to decide between running inline and scheduling.
    return Bukkit.isOwnedByCurrentRegion(player);
  }

  @Override
  public String name() {
    return "Folia region";
  }

  @Override
  public boolean regionized() {
    return true;
  }
}
