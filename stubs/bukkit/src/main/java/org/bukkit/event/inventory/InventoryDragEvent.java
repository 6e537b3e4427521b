// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryDragEvent).
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final Set<Integer> rawSlots;
    private final ItemStack oldCursor;

    /**
     * Unlike Bukkit's, this constructor takes no new cursor or per-slot items.
     */
    public InventoryDragEvent(final InventoryView view, final Set<Integer> rawSlots, final ItemStack oldCursor) {
        super(view);
        this.rawSlots = rawSlots;
        this.oldCursor = oldCursor;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }
}
