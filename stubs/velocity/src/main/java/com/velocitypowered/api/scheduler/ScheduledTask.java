// Stand-in for the Velocity API (com.velocitypowered.api.scheduler.ScheduledTask), only what StaffCore uses.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
