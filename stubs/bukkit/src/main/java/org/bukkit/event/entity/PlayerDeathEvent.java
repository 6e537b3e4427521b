// Stand-in for the Bukkit API (org.bukkit.event.entity.PlayerDeathEvent), only the members
// StaffCore uses.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Extends Event directly here, while Bukkit's PlayerDeathEvent extends EntityDeathEvent.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private final List<ItemStack> drops;
    private int droppedExp;

    public PlayerDeathEvent(final Player player, final List<ItemStack> drops, final int droppedExp) {
        this.player = player;
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    public Player getEntity() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(final int exp) {
        this.droppedExp = exp;
    }
}
