// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryInteractEvent).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    protected InventoryInteractEvent(final InventoryView view) {
        super(view);
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }
}
