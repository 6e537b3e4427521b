/*
 * Non-cancellable player event reporting a sneak toggle. sneaking returns the flag exactly as the
 * caller passed it in.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class SneakToggleEvent extends PlayerGameEvent {

    private final boolean sneaking;

    public SneakToggleEvent(PlatformPlayer player, boolean sneaking) {
        super(player, false);
        this.sneaking = sneaking;
    }

    public boolean sneaking() {
        return sneaking;
    }
}
