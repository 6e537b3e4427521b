// Stand-in for Minecraft's Items: a few common items in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item PAPER = register("paper", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item PLAYER_HEAD = register("player_head", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item RED_WOOL = register("red_wool", 64);
    public static final Item LIME_WOOL = register("lime_wool", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);

    private Items() {
    }

    /**
     * Takes a bare stack size, unlike Minecraft, whose Item constructor takes an Item.Properties
     * that carries it.
     */
    private static Item register(String name, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(name, new Item(maxStackSize));
    }

    /** Loads the constants, and with them the registry entries. */
    public static void bootstrap() {
    }
}
