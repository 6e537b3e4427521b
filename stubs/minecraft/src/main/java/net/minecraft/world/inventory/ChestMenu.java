// Stand-in for Minecraft's ChestMenu: a chest container's rows, then the player's 36 storage slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i));
    }

    /** Moves the stack into the other part: chest to inventory or inventory to the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot from = getSlot(index);
        ItemStack stack = from.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        int chestSize = containerRows * 9;
        int start = index < chestSize ? chestSize : 0;
        int end = index < chestSize ? slots.size() : chestSize;
        // Only an empty slot takes the stack in this stub; Minecraft merges into matching stacks
        // first and fills the inventory from its last slot.
        for (int i = start; i < end; i++) {
            if (getSlot(i).getItem().isEmpty()) {
                getSlot(i).set(stack);
                from.set(ItemStack.EMPTY);
                return stack.copy();
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
