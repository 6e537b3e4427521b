/*
 * Non-cancellable player death event. Handlers can flag the drops for clearing, and nothing in
 * this class turns the flag off again.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class DeathEvent extends PlayerGameEvent {

    private boolean clearDrops;

    public DeathEvent(PlatformPlayer player) {
        super(player, false);
    }

    public void clearDrops() {
        clearDrops = true;
    }

    public boolean dropsCleared() {
        return clearDrops;
    }
}
