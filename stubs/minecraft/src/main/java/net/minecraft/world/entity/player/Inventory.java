// Stand-in for Minecraft's player Inventory: 36 storage slots (0-8 the hotbar), 4 armour slots
// (36-39) and the offhand (40), plus the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class Inventory extends SimpleContainer {
    private int selected;

    public Inventory() {
        super(41);
    }

    public static int getSelectionSize() {
        return 9;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    /**
     * Fills matching stacks first, then empty storage slots. The stack shrinks by what was stored;
     * true when all of it was.
     */
    public boolean add(ItemStack stack) {
        // Minecraft's add first tops up the selected hotbar slot and then the offhand; this stub
        // only scans slots 0 to 35 in order.
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            ItemStack present = getItem(slot);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                if (moved > 0) {
                    setItem(slot, present.copyWithCount(present.getCount() + moved));
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            if (getItem(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                setItem(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}
