// Stand-in for the Bukkit/Paper/Folia schedulers: one main thread ("Server thread") that runs 20
// ticks a second, and a small pool for async work. The Folia region schedulers map onto the same
// main thread, which owns every region here.
package de.sysabex.standin.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs every region, global and entity task on the one main thread, counting ticks and
 * rescheduling repeating tasks after each run. Async tasks go to a pool with tick counts turned
 * into milliseconds at 50 ms a tick. sync() and async() let the server block until a call has
 * finished.
 */
final class TickScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private static final long TICK_MS = 50;

    private final StandinServer server;
    private final List<Task> syncTasks = new ArrayList<>();
    /** Every task not yet finished or cancelled, so a plugin's tasks can be cancelled together. */
    private final List<Task> live = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, runnable -> {
        final Thread thread = new Thread(runnable, "Async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    TickScheduler(final StandinServer server) {
        this.server = server;
        mainThread.setDaemon(true);
        mainThread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the call on the main thread (inline when already there) and waits for its result. */
    <T> T sync(final Callable<T> call) {
        if (isMainThread()) {
            try {
                return call.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        final CompletableFuture<T> result = new CompletableFuture<>();
        schedule(null, () -> {
            try {
                result.complete(call.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        }, 0, -1);
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException("Main thread call failed", ex);
        }
    }

    /** Runs the call on an async worker and waits for its result. */
    <T> T async(final Callable<T> call) {
        try {
            return async.submit(call).get(30, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException("Async call failed", ex);
        }
    }

    void shutdown() {
        running = false;
        async.shutdownNow();
    }

    private void loop() {
        while (running) {
            final long start = System.nanoTime();
            tick++;
            final List<Task> due = new ArrayList<>();
            synchronized (syncTasks) {
                syncTasks.removeIf(task -> task.cancelled || (task.due <= tick && due.add(task)));
            }
            for (Task task : due) {
                task.runOnce();
                if (task.period > 0 && !task.cancelled) {
                    task.due = tick + task.period;
                    synchronized (syncTasks) {
                        syncTasks.add(task);
                    }
                }
            }
            final long left = TICK_MS - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private Task schedule(final Plugin plugin, final Runnable body, final long delay, final long period) {
        final Task task = new Task(plugin, body, period);
        task.due = tick + Math.max(1, delay);
        synchronized (syncTasks) {
            syncTasks.add(task);
        }
        return task;
    }

    private Task scheduleAsync(final Plugin plugin, final Runnable body, final long delayMs, final long periodMs) {
        final Task task = new Task(plugin, body, periodMs);
        task.future = periodMs > 0
                ? async.scheduleAtFixedRate(task::runOnce, delayMs, periodMs, TimeUnit.MILLISECONDS)
                : async.schedule(task::runOnce, delayMs, TimeUnit.MILLISECONDS);
        return task;
    }

    // ---- Bukkit -------------------------------------------------------------

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        // A period under one tick becomes one here, so the task repeats every tick. Bukkit treats
        // a period of 0 as 1 but runs a task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        return scheduleAsync(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(final Plugin plugin, final Runnable task, final long delay) {
        return scheduleAsync(plugin, task, delay * TICK_MS, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(final Plugin plugin, final Runnable task, final long delay,
                                                 final long period) {
        return scheduleAsync(plugin, task, delay * TICK_MS, Math.max(1, period) * TICK_MS);
    }

    @Override
    public void cancelTasks(final Plugin plugin) {
        synchronized (syncTasks) {
            syncTasks.removeIf(task -> task.plugin == plugin);
        }
        for (Task task : live) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    // ---- Folia --------------------------------------------------------------

    @Override
    public void execute(final Plugin plugin, final Runnable task) {
        schedule(plugin, task, 0, -1);
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                        final long initialDelayTicks, final long periodTicks) {
        final Task[] self = new Task[1];
        // Delays and periods under one tick are raised to one here, where Folia rejects them with
        // an IllegalArgumentException.
        self[0] = schedule(plugin, () -> task.accept(self[0]), initialDelayTicks, Math.max(1, periodTicks));
        return self[0];
    }

    /** Folia's entity scheduler: the next tick on the main thread, or retired once the player left. */
    ScheduledTask runForEntity(final Plugin plugin, final StandinPlayer player, final Consumer<ScheduledTask> task,
                               final Runnable retired) {
        final Task[] self = new Task[1];
        // A task is always returned here, and if the player has gone offline by the time it runs,
        // the retired callback runs instead. Folia returns null at once when the entity has
        // already been removed.
        self[0] = schedule(plugin, () -> {
            if (player.isOnline()) {
                task.accept(self[0]);
            } else if (retired != null) {
                retired.run();
            }
        }, 0, -1);
        return self[0];
    }

    @Override
    public ScheduledTask runNow(final Plugin plugin, final Consumer<ScheduledTask> task) {
        final Task[] self = new Task[1];
        self[0] = scheduleAsync(plugin, () -> task.accept(self[0]), 0, -1);
        return self[0];
    }

    @Override
    public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task, final long delay,
                                    final TimeUnit unit) {
        final Task[] self = new Task[1];
        self[0] = scheduleAsync(plugin, () -> task.accept(self[0]), unit.toMillis(delay), -1);
        return self[0];
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                        final long initialDelay, final long period, final TimeUnit unit) {
        final Task[] self = new Task[1];
        self[0] = scheduleAsync(plugin, () -> task.accept(self[0]), unit.toMillis(initialDelay),
                Math.max(1, unit.toMillis(period)));
        return self[0];
    }

    /** One scheduled task, as a Bukkit and a Paper task handle. */
    private final class Task implements BukkitTask, ScheduledTask {

        final Plugin plugin;
        final Runnable body;
        final long period;
        volatile long due;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(final Plugin plugin, final Runnable body, final long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            live.add(this);
        }

        void runOnce() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable ex) {
                server.log("WARN", "Server", "Task of " + (plugin == null ? "the server" : plugin.getName())
                        + " generated an exception", ex);
            } finally {
                if (period <= 0) {
                    live.remove(this);
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            live.remove(this);
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
