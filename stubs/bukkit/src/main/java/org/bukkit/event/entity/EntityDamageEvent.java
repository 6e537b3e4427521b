// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageEvent); the stand-in has no
// armour, so the final damage equals the damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {

    private final Entity entity;
    private double damage;

    public EntityDamageEvent(final Entity damagee, final double damage) {
        this.entity = damagee;
        this.damage = damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(final double damage) {
        this.damage = damage;
    }

    public double getFinalDamage() {
        return damage;
    }
}
