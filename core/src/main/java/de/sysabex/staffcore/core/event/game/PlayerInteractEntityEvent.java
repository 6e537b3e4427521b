/*
 * Cancellable event for a player interacting with an entity given by UUID. It also holds the hand
 * used, a separate player object for the target and a secondary flag.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.Hand;

import java.util.UUID;

public final class PlayerInteractEntityEvent extends PlayerGameEvent {

    private final UUID entity;
    /**
     * Passed in separately from entity; nothing here checks that the two match or that this is
     * non-null.
     */
    private final PlatformPlayer targetPlayer;
    private final Hand hand;
    private final boolean secondary;

    public PlayerInteractEntityEvent(PlatformPlayer player,
                                     UUID entity,
                                     PlatformPlayer targetPlayer,
                                     Hand hand) {
        // The four-argument form always sets secondary to false.
        this(player, entity, targetPlayer, hand, false);
    }

    public PlayerInteractEntityEvent(PlatformPlayer player,
                                     UUID entity,
                                     PlatformPlayer targetPlayer,
                                     Hand hand,
                                     boolean secondary) {
        super(player, true);
        this.entity = entity;
        this.targetPlayer = targetPlayer;
        this.hand = hand;
        this.secondary = secondary;
    }

    public boolean secondary() {
        return secondary;
    }

    public UUID entity() {
        return entity;
    }

    public PlatformPlayer targetPlayer() {
        return targetPlayer;
    }

    public Hand hand() {
        return hand;
    }
}
