// Stand-in for the Velocity API (com.velocitypowered.api.event.EventTask), only what StaffCore uses.
package com.velocitypowered.api.event;

/** Work a listener hands back; the proxy runs it off the event thread and waits for it. */
public abstract class EventTask {

    public abstract void execute();

    public static EventTask async(final Runnable task) {
        return new EventTask() {
            @Override
            public void execute() {
                task.run();
            }
        };
    }
}
