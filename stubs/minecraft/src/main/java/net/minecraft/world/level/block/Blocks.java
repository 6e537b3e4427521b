// Stand-in for Minecraft's Blocks: a few blocks in the block registry.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register("air", new Block());
    public static final Block STONE = BuiltInRegistries.BLOCK.register("stone", new Block());
    public static final Block DIRT = BuiltInRegistries.BLOCK.register("dirt", new Block());

    private Blocks() {
    }

    /** Loads the constants, and with them the registry entries. */
    public static void bootstrap() {
    }
}
