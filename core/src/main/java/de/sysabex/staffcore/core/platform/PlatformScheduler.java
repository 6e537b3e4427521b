package de.sysabex.staffcore.core.platform;

import java.util.concurrent.TimeUnit;

/**
 * Platform scheduler - task management.
 */
public interface PlatformScheduler {

    /**
     * Runs a task on the server thread.
     */
    void runSync(Runnable task);

    /**
     * Runs a task asynchronously.
     */
    void runAsync(Runnable task);

    /**
     * Runs a task asynchronously and repeatedly.
     *
     * @param delay  the delay before the first execution
     * @param period the period between executions
     */
    ScheduledTask runAsyncRepeating(Runnable task, long delay, long period,
                                    TimeUnit unit);

    /**
     * Runs a task repeatedly on the server thread, timed in ticks.
     *
     * @param delayTicks  ticks until the first execution
     * @param periodTicks ticks between executions (at least 1)
     */
    default ScheduledTask runSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        // one tick = 50 ms
        return runAsyncRepeating(() -> runSync(task), Math.max(0L, delayTicks) * 50L,
                Math.max(1L, periodTicks) * 50L, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs a task asynchronously after a delay.
     */
    ScheduledTask runAsyncLater(Runnable task, long delay, TimeUnit unit);
}
