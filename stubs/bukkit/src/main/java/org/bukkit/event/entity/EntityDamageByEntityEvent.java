// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    /**
     * Unlike Bukkit's constructor, this one takes no damage cause.
     */
    public EntityDamageByEntityEvent(final Entity damager, final Entity damagee, final double damage) {
        super(damagee, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
