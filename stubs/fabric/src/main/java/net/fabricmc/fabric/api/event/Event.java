// Stand-in for Fabric API's Event: the callbacks registered for one event, which the loader calls
// in the order of registration.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Fabric's abstract Event, this has no invoker() and no phases; callers walk handlers()
 * themselves.
 */
public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void register(T handler) {
        handlers.add(handler);
    }

    /** What the game side (here the stand-in server) calls when the event happens. */
    public List<T> handlers() {
        return handlers;
    }
}
