// Stand-in for Minecraft's BlockHitResult, only the clicked block StaffCore reads.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * Unlike Minecraft's class, this holds no hit location, face or miss flag.
 */
public record BlockHitResult(BlockPos pos) {
    public BlockPos getBlockPos() {
        return pos;
    }
}
