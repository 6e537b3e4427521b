/*
 * Carries the hotbar slot selected before a player's switch and the slot being selected, for
 * listeners that may cancel the switch.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

/**
 * Cancellable; the player switches the selected hotbar slot (0-8).
 */
public final class HeldItemChangeEvent extends PlayerGameEvent {

    /**
     * Both slots are stored exactly as the platform passes them, and the constructor checks
     * nothing.
     */
    private final int previousSlot;
    private final int newSlot;

    public HeldItemChangeEvent(PlatformPlayer player, int previousSlot, int newSlot) {
        super(player, true);
        this.previousSlot = previousSlot;
        this.newSlot = newSlot;
    }

    public int previousSlot() {
        return previousSlot;
    }

    public int newSlot() {
        return newSlot;
    }
}
