// Stand-in for the Velocity proxy's scheduler (com.velocitypowered.api.scheduler.Scheduler).
package de.sysabex.staffcore.standin.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs every task on a small pool: the proxy has no main thread. */
final class Tasks implements Scheduler {

    private final StandInProxy proxy;
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, task -> {
        final Thread thread = new Thread(task, "stand-in scheduler");
        thread.setDaemon(true);
        return thread;
    });

    Tasks(final StandInProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public TaskBuilder buildTask(final Object plugin, final Runnable task) {
        // The plugin argument is ignored here, while Velocity rejects an object that is not a
        // loaded plug-in.
        return new TaskBuilder() {
            private Duration delay = Duration.ZERO;
            private Duration repeat = Duration.ZERO;

            @Override
            public TaskBuilder delay(final Duration delay) {
                this.delay = delay;
                return this;
            }

            @Override
            public TaskBuilder repeat(final Duration period) {
                this.repeat = period;
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // A failing run is printed; a repeating task keeps its schedule.
                final Runnable guarded = () -> {
                    try {
                        task.run();
                    } catch (final RuntimeException | LinkageError ex) {
                        Tasks.this.proxy.print("[proxy] task failed: " + ex);
                    }
                };
                final ScheduledFuture<?> future = this.repeat.isZero()
                    ? Tasks.this.pool.schedule(guarded, this.delay.toMillis(), TimeUnit.MILLISECONDS)
                    : Tasks.this.pool.scheduleAtFixedRate(guarded, this.delay.toMillis(), this.repeat.toMillis(), TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    void shutdown() {
        this.pool.shutdownNow();
    }
}
