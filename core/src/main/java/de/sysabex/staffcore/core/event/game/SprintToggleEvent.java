/*
 * Non-cancellable player event reporting a sprint toggle. sprinting returns the flag exactly as
 * the caller passed it in.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class SprintToggleEvent extends PlayerGameEvent {

    private final boolean sprinting;

    public SprintToggleEvent(PlatformPlayer player, boolean sprinting) {
        super(player, false);
        this.sprinting = sprinting;
    }

    public boolean sprinting() {
        return sprinting;
    }
}
