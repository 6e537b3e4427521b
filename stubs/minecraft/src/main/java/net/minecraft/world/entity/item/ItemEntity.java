// Stand-in for Minecraft's ItemEntity: a stack lying in the level, which a player picks up by
// touching it.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = new EntityType<>("item", null);
    private ItemStack item;

    public ItemEntity(Level level, ItemStack item) {
        super(TYPE, level);
        this.item = item;
    }

    /** Moves what fits into the toucher's inventory. */
    public void playerTouch(Player player) {
        // This stub has no pickup delay, and the entity stays even when emptied; Minecraft
        // discards an emptied item entity.
        ItemStack rest = item.copy();
        player.getInventory().add(rest);
        item = rest;
    }
}
