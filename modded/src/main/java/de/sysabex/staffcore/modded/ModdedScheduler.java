/*
 * Runs tasks on three executors: the server's main-thread queue for sync work, a cached pool of
 * daemon threads for async work, and a single daemon timer thread. The timer only decides when
 * delayed or repeating tasks start and then hands them to the async pool. Every sync and async
 * task is wrapped by guarded, so runtime exceptions and linkage errors are logged rather than
 * propagated. shutdown stops the timer first, then drains the pool.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.ScheduledTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * {@link PlatformScheduler} for modded servers. Synchronous work is dispatched
 * onto the server thread; async work runs on a cached thread pool.
 */
public final class ModdedScheduler implements PlatformScheduler {

    private final MinecraftServer server;
    private final PluginLogger logger;
    private final ExecutorService async;
    private final ScheduledExecutorService timer;

    ModdedScheduler(MinecraftServer server, PluginLogger logger) {
        this.server = server;
        this.logger = logger;
        // Gives each async pool thread a distinct numbered name.
        AtomicInteger counter = new AtomicInteger();
        async = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StaffCore Async #" + counter.incrementAndGet());
            // Daemon threads don't keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        });
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "StaffCore Timer");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void runSync(Runnable task) {
        server.execute(guarded(task));
    }

    @Override
    public void runAsync(Runnable task) {
        async.execute(guarded(task));
    }

    public ExecutorService asyncExecutor() {
        return async;
    }

    @Override
    public ScheduledTask runAsyncLater(Runnable task, long delay, TimeUnit unit) {
        // The timer thread only hands the task to the pool, so a slow task never delays other
        // scheduled tasks.
        ScheduledFuture<?> future = timer.schedule(() -> runAsync(task), delay, unit);
        // cancel(false) prevents a pending start but doesn't interrupt a task already handed to
        // the pool.
        return () -> future.cancel(false);
    }

    @Override
    public ScheduledTask runAsyncRepeating(Runnable task, long initialDelay, long period, TimeUnit unit) {
        // Delays are truncated to milliseconds, and the period is raised to at least 1 ms because
        // scheduleAtFixedRate rejects a zero period; e.g. 500 microseconds becomes 0 ms and then
        // 1.
        ScheduledFuture<?> future = timer.scheduleAtFixedRate(
                () -> runAsync(task),
                unit.toMillis(initialDelay),
                Math.max(1, unit.toMillis(period)),
                TimeUnit.MILLISECONDS
        );
        return () -> future.cancel(false);
    }

    void shutdown() {
        // Stopping the timer first means no new work reaches the pool while it drains; running
        // tasks get up to 5 seconds before being interrupted.
        timer.shutdownNow();
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) {
                async.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                logger.error("Error in scheduled task", e);
            }
        };
    }

}
