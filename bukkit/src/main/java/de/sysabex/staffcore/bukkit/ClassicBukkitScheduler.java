/*
 * Implements the plugin's scheduler interface on Bukkit's own scheduler, where one main thread
 * serves all players. ticks() converts time-based delays to whole ticks. Every delayed or
 * repeating method returns a ScheduledTask that cancels the underlying BukkitTask. The per-player
 * methods ignore their player argument and use the main thread.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.platform.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** The scheduler on servers with one main thread: Bukkit's own scheduler, with delays in ticks. */
final class ClassicBukkitScheduler implements BukkitScheduler {

    /** Milliseconds per server tick. */
    private static final long TICK_MILLIS = 50L;

    private final JavaPlugin plugin;

    ClassicBukkitScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // Named in full: this class implements StaffCore's own BukkitScheduler interface.
    private static org.bukkit.scheduler.BukkitScheduler bukkit() {
        return Bukkit.getScheduler();
    }

    /** Whole ticks, rounded up so a short delay never becomes "now". */
    private static long ticks(long amount, TimeUnit unit) {
        // Example: 120 ms gives (120 + 49) / 50 = 3 ticks, and 100 ms gives exactly 2. A zero or
        // negative amount gives 0.
        return (Math.max(0L, unit.toMillis(amount)) + TICK_MILLIS - 1) / TICK_MILLIS;
    }

    @Override
    public void runSync(Runnable task) {
        bukkit().runTask(plugin, task);
    }

    @Override
    public void runAsync(Runnable task) {
        bukkit().runTaskAsynchronously(plugin, task);
    }

    @Override
    public ScheduledTask runAsyncLater(Runnable task, long delay, TimeUnit unit) {
        BukkitTask handle = bukkit().runTaskLaterAsynchronously(plugin, task, ticks(delay, unit));
        return handle::cancel;
    }

    @Override
    public ScheduledTask runAsyncRepeating(Runnable task, long delay, long period, TimeUnit unit) {
        BukkitTask handle = bukkit().runTaskTimerAsynchronously(plugin, task, ticks(delay, unit),
                Math.max(1L, ticks(period, unit)));
        return handle::cancel;
    }

    @Override
    public ScheduledTask runSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        // Bukkit has tick timers of its own, so the default detour through an async timer is not needed.
        BukkitTask handle = bukkit().runTaskTimer(plugin, task, Math.max(0L, delayTicks), Math.max(1L, periodTicks));
        return handle::cancel;
    }

    @Override
    public void runFor(Player player, Runnable task) {
        // The main thread owns every player, so the task runs inline when already on it.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            bukkit().runTask(plugin, task);
        }
    }

    @Override
    public void runForNextTick(Player player, Runnable task) {
        // This always queues, even on the main thread. The task therefore runs on a later tick,
        // never inline as runFor may run it.
        bukkit().runTask(plugin, task);
    }

    @Override
    public String name() {
        return "Bukkit";
    }
}
