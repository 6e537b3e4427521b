// Stand-in for Minecraft's AbstractContainerMenu: the server side of an open screen, its slots and
// the item on the cursor. Clicks pick up and put down whole stacks; shift-clicks move a stack.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private Runnable synchronizer = () -> { };

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** Set by the player who opens the menu: how the whole content reaches its client. */
    public void setSynchronizer(Runnable synchronizer) {
        this.synchronizer = synchronizer;
    }

    public void sendAllDataToRemote() {
        synchronizer.run();
    }

    /** Slot -999 is a click outside the window, which drops what the cursor holds. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // In this stub a click outside the window only clears the cursor; Minecraft throws the
        // stack into the world and also handles the other kinds of click that are ignored here.
        if (input == ContainerInput.PICKUP && slotId == -999) {
            carried = ItemStack.EMPTY;
        } else if (input == ContainerInput.PICKUP && slotId >= 0 && slotId < slots.size()) {
            Slot slot = getSlot(slotId);
            ItemStack inSlot = slot.getItem();
            slot.set(carried);
            carried = inSlot;
        } else if (input == ContainerInput.QUICK_MOVE && slotId >= 0 && slotId < slots.size()) {
            quickMoveStack(player, slotId);
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** The screen closes: what the cursor holds goes back into the inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Whatever does not fit is lost in this stub; Minecraft drops it at the player's feet.
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
