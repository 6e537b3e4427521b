// Stand-in for Minecraft's BlockState, only the block StaffCore reads.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's BlockState, this holds only the block and no property values.
 */
public record BlockState(Block block) {
    public Block getBlock() {
        return block;
    }
}
