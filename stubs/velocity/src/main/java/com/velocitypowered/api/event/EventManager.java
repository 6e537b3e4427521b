// Stand-in for the Velocity API (com.velocitypowered.api.event.EventManager), only what StaffCore uses.
package com.velocitypowered.api.event;

public interface EventManager {

    void register(Object plugin, Object listener);

    void unregisterListeners(Object plugin);
}
