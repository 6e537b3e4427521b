package de.sysabex.staffcore.core.platform;

/**
 * Handle for a scheduled task.
 */
public interface ScheduledTask {

    /**
     * For the default runSyncRepeating, this is the handle of the underlying async repeating task.
     */
    void cancel();
}
