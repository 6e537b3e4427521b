/*
 * Cancellable player interaction event holding the click action, a block position and the hand
 * used.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.Hand;
import de.sysabex.staffcore.core.world.Position;

public final class PlayerInteractEvent extends PlayerGameEvent {

    /**
     * Splits clicks by button and by whether a block or air was hit, with PHYSICAL as its own
     * case.
     */
    public enum Action {
        LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK,
        LEFT_CLICK_AIR, RIGHT_CLICK_AIR,
        PHYSICAL
    }

    private final Action action;
    private final Position block;
    private final Hand hand;

    public PlayerInteractEvent(PlatformPlayer player, Action action, Position block, Hand hand) {
        super(player, true);
        this.action = action;
        // Stored as given; the constructor does not require it to be null for the air actions.
        this.block = block;
        this.hand = hand;
    }

    public Action action() {
        return action;
    }

    public Position block() {
        return block;
    }

    public Hand hand() {
        return hand;
    }
}
