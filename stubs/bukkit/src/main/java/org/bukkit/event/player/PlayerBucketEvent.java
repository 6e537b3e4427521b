// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBucketEvent), only the member
// StaffCore reads; the stand-in has no bucket subclasses.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;

    protected PlayerBucketEvent(final Player who, final Block blockClicked) {
        super(who);
        this.blockClicked = blockClicked;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }
}
