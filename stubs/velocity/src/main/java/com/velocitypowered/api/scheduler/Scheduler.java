// Stand-in for the Velocity API (com.velocitypowered.api.scheduler.Scheduler), only what StaffCore uses.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {

        TaskBuilder delay(Duration delay);

        TaskBuilder repeat(Duration period);

        ScheduledTask schedule();
    }
}
