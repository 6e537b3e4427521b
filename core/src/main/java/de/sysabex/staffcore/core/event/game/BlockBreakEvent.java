/*
 * Carries a cancellable player event for one block position plus a type string, which stays null
 * when the two-argument constructor is used.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.Position;

public final class BlockBreakEvent extends PlayerGameEvent {

    private final Position block;
    private final String type;

    public BlockBreakEvent(PlatformPlayer player, Position block) {
        this(player, block, null);
    }

    public BlockBreakEvent(PlatformPlayer player, Position block, String type) {
        super(player, true);
        this.block = block;
        this.type = type;
    }

    /**
     * Returns null for events built without a type, so callers must check before comparing it.
     */
    public String type() {
        return type;
    }

    public Position block() {
        return block;
    }
}
