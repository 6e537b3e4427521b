// Stand-in for Minecraft's Mob (a creature that can target a player).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The entity this mob goes after, null for none. */
    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
