// Stand-in for the Bukkit API (org.bukkit.event.Event). To keep the stand-in's event classes short,
// the cancel flag lives here; only events that implement Cancellable expose it to listeners.
package org.bukkit.event;

/**
 * Unlike Bukkit's Event, which declares an abstract getHandlers method, subclasses here need none.
 */
public abstract class Event {

    private final boolean async;
    private boolean cancelled;

    protected Event() {
        this(false);
    }

    protected Event(final boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** The Cancellable state; see the note at the top. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
