// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractEvent), only the members
// StaffCore reads.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(final Player who, final Action action, final Block clickedBlock,
                               final EquipmentSlot hand) {
        // A null clickedBlock leaves the event uncancelled here, whereas Bukkit starts such clicks
        // as cancelled.
        super(who);
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
