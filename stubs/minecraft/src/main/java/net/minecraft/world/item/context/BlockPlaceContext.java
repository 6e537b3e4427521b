// Stand-in for Minecraft's BlockPlaceContext (who places a block where, with which stack) as a
// plain record.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record BlockPlaceContext(Player player, BlockPos clickedPos, ItemStack itemInHand) {
    /** Null when no player places the block (a dispenser). */
    public Player getPlayer() {
        return player;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }
}
