// Stand-in for the BungeeCord task scheduler (net.md_5.bungee.api.scheduler.TaskScheduler), only the members StaffCore calls.
package de.sysabex.staffcore.stub.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Immediate tasks run on a growing pool, so blocking work (database, logins held by intents) never
 * waits for a free thread; delayed and repeating tasks run on a small timer pool.
 */
final class StandInScheduler implements TaskScheduler {

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("Async"));
    /**
     * Delayed and repeating tasks share these two timer threads, so one that blocks holds up the
     * rest, unlike BungeeCord, which runs every task, delayed or not, on a thread of its own from
     * the owning plugin's executor.
     */
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, daemon("Timer"));

    StandInScheduler(final Logger logger) {
        this.logger = logger;
    }

    private static java.util.concurrent.ThreadFactory daemon(final String kind) {
        final var count = new AtomicInteger();
        return runnable -> {
            final var thread = new Thread(runnable, "Stand-in " + kind + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public ScheduledTask runAsync(final Plugin owner, final Runnable task) {
        final var handle = new Task(owner, task, false);
        handle.future = async.submit(handle::run);
        return handle;
    }

    @Override
    public ScheduledTask schedule(final Plugin owner, final Runnable task, final long delay, final TimeUnit unit) {
        final var handle = new Task(owner, task, false);
        handle.future = timer.schedule(handle::run, delay, unit);
        return handle;
    }

    @Override
    public ScheduledTask schedule(final Plugin owner, final Runnable task, final long delay, final long period, final TimeUnit unit) {
        final var handle = new Task(owner, task, true);
        handle.future = timer.scheduleWithFixedDelay(handle::run, delay, period, unit);
        return handle;
    }

    @Override
    public void cancel(final int id) {
        final Task task = tasks.get(id);
        if (task != null) task.cancel();
    }

    @Override
    public void cancel(final ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(final Plugin owner) {
        int cancelled = 0;
        for (final Task task : tasks.values()) {
            if (task.owner == owner) {
                task.cancel();
                cancelled++;
            }
        }
        return cancelled;
    }

    void shutdown() {
        timer.shutdownNow();
        async.shutdown();
        try {
            // Gives running tasks (a database write on quit, say) a moment before the JVM ends.
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Unsafe unsafe() {
        // This stub throws for any call, unlike BungeeCord, which returns an Unsafe handle that
        // gives access to a plugin's executor service.
        throw StandInProxy.unsupported();
    }

    private final class Task implements ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable task;
        private final boolean repeating;
        private volatile Future<?> future;

        private Task(final Plugin owner, final Runnable task, final boolean repeating) {
            this.owner = owner;
            this.task = task;
            this.repeating = repeating;
            tasks.put(id, this);
        }

        private void run() {
            try {
                task.run();
            } catch (RuntimeException | LinkageError ex) {
                logger.log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " failed", ex);
            } finally {
                if (!repeating) tasks.remove(id);
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            tasks.remove(id);
            final Future<?> current = future;
            if (current != null) current.cancel(false);
        }
    }
}
