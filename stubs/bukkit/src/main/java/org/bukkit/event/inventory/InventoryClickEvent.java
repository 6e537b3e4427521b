// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent). Raw slots below
// the top inventory's size are in the top inventory, the next ones in the player's own.
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(final InventoryView view, final int rawSlot, final ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public ItemStack getCurrentItem() {
        final int top = view.getTopInventory().getSize();
        if (rawSlot < 0) {
            return null;
        }
        // Raw slot top+n reads player slot n here; Bukkit maps it to slot n+9, with the hotbar
        // last.
        return rawSlot < top ? view.getTopInventory().getItem(rawSlot)
                : rawSlot - top < 36 ? view.getBottomInventory().getItem(rawSlot - top) : null;
    }

    public ItemStack getCursor() {
        return view.getPlayer().getItemOnCursor();
    }
}
