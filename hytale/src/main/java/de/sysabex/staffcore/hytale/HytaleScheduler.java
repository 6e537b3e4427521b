/*
 * Runs StaffCore tasks on two daemon pools it creates itself: a cached pool for immediate work and
 * a four-thread scheduled pool for timing. Every task is wrapped so that a thrown RuntimeException
 * or LinkageError is logged instead of escaping. Delayed tasks are handed from the timer to the
 * async pool when they fall due, while repeating tasks run on the timer threads themselves. Both
 * return a handle that cancels without interrupting a running task. shutdown stops the timer at
 * once and gives the async pool five seconds to finish.
 */
package de.sysabex.staffcore.hytale;

import de.sysabex.staffcore.core.platform.PlatformScheduler;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.ScheduledTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schedules work for the Hytale platform on threads StaffCore owns. Synchronous tasks run on the
 * async pool as well.
 */
final class HytaleScheduler implements PlatformScheduler {

    private final PluginLogger logger;
    private final ExecutorService async;
    private final ScheduledExecutorService timer;

    HytaleScheduler(final PluginLogger logger) {
        this.logger = logger;
        this.async = Executors.newCachedThreadPool(threads("StaffCore Async"));
        this.timer = Executors.newScheduledThreadPool(4, threads("StaffCore Timer"));
    }

    private static ThreadFactory threads(final String name) {
        // Each factory has its own counter, so threads are named "StaffCore Async #1", "#2" and so
        // on; as daemon threads they do not keep the JVM alive.
        final AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            final Thread thread = new Thread(runnable, name + " #" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private Runnable guarded(final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (final RuntimeException | LinkageError ex) {
                // A failing task must not kill its executor thread.
                this.logger.error("Error in a scheduled task", ex);
            }
        };
    }

    @Override
    public void runSync(final Runnable task) {
        runAsync(task);
    }

    @Override
    public void runAsync(final Runnable task) {
        this.async.execute(guarded(task));
    }

    @Override
    public ScheduledTask runAsyncLater(final Runnable task, final long delay, final TimeUnit unit) {
        final Runnable guarded = guarded(task);
        final ScheduledFuture<?> future = this.timer.schedule(() -> this.async.execute(guarded),
                Math.max(0, delay), unit);
        return () -> future.cancel(false);
    }

    @Override
    public ScheduledTask runAsyncRepeating(final Runnable task, final long delay, final long period, final TimeUnit unit) {
        // Delay and period are converted to milliseconds. A negative delay becomes 0, and a period
        // that converts below 1 ms, for example 500 microseconds giving 0, is raised to 1 ms,
        // since scheduleWithFixedDelay rejects a zero period.
        final ScheduledFuture<?> future = this.timer.scheduleWithFixedDelay(guarded(task),
                unit.toMillis(Math.max(0, delay)), Math.max(1, unit.toMillis(period)), TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    void shutdown() {
        // shutdownNow on the timer drops pending delayed and repeating tasks before the async pool
        // is drained.
        this.timer.shutdownNow();
        this.async.shutdown();
        try {
            if (!this.async.awaitTermination(5, TimeUnit.SECONDS)) {
                this.async.shutdownNow();
            }
        } catch (final InterruptedException ex) {
            this.async.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
