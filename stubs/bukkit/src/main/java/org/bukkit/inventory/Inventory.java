// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory), only the members StaffCore calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    /** Stacks onto similar items, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void clear();

    InventoryHolder getHolder();
}
