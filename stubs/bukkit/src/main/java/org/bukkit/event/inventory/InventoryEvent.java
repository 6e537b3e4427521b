// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryEvent): an event in an open window.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {

    protected final InventoryView view;

    protected InventoryEvent(final InventoryView view) {
        this.view = view;
    }

    /** The top inventory of the window. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public InventoryView getView() {
        return view;
    }
}
