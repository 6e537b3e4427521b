// Stand-in for the Bukkit API (org.bukkit.event.entity.FoodLevelChangeEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class FoodLevelChangeEvent extends Event implements Cancellable {

    private final HumanEntity entity;
    /**
     * Final here, while Bukkit's setFoodLevel can change it.
     */
    private final int level;

    public FoodLevelChangeEvent(final HumanEntity entity, final int level) {
        this.entity = entity;
        this.level = level;
    }

    public HumanEntity getEntity() {
        return entity;
    }

    public int getFoodLevel() {
        return level;
    }
}
