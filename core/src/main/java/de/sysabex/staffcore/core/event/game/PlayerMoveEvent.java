/*
 * Cancellable move event holding start and target positions. Cancelling can also record whether to
 * keep the rotation, and that choice is cleared whenever the event is uncancelled.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.Position;

public final class PlayerMoveEvent extends PlayerGameEvent {

    private final Position from;
    private final Position to;
    private boolean keepRotation;

    public PlayerMoveEvent(PlatformPlayer player, Position from, Position to) {
        super(player, true);
        this.from = from;
        this.to = to;
    }

    public Position from() {
        return from;
    }

    public Position to() {
        return to;
    }

    /**
     * Relies on samePlace of the start position, so from must be non-null when this is called.
     */
    public boolean changesPosition() {
        return !from.samePlace(to);
    }

    /** Cancels the movement while optionally keeping the requested rotation. */
    public void cancel(boolean keepRotation) {
        setCancelled(true);
        this.keepRotation = keepRotation;
    }

    /**
     * Uncancelling resets keepRotation, so a later cancel(true) must set it again.
     * setCancelled(true) alone leaves the previous choice unchanged.
     */
    @Override
    public void setCancelled(boolean cancelled) {
        super.setCancelled(cancelled);
        if (!cancelled) {
            keepRotation = false;
        }
    }

    public boolean keepsRotation() {
        return keepRotation;
    }
}
