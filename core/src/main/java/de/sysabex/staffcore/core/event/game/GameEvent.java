/*
 * Base class holding the cancel state shared by all platform-neutral game events. Each subclass
 * fixes at construction whether its events can be cancelled, and setCancelled records a value only
 * when they can.
 */
package de.sysabex.staffcore.core.event.game;

/**
 * Base of the platform-neutral game events that modules listen to through {@link GameEvents}.
 */
public abstract class GameEvent {

    private final boolean cancellable;
    /**
     * Starts false, and stays false for any event built as not cancellable, whatever setCancelled
     * is passed.
     */
    private boolean cancelled;

    protected GameEvent(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Ignored on events that cannot be cancelled, so the platform never reads back a cancel it
     * cannot carry out. Not final: events with extra cancel state reset it here.
     */
    public void setCancelled(boolean cancelled) {
        if (cancellable) {
            this.cancelled = cancelled;
        }
    }
}
