// Stand-in for Minecraft's BlockItem: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, int maxStackSize) {
        super(maxStackSize);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** The level here has no terrain to change, so placing only uses up one of the stack. */
    public InteractionResult place(BlockPlaceContext context) {
        // Shrinks even for creative players, whose stack Minecraft leaves unchanged.
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
