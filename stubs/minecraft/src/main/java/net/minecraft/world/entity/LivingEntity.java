// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    /** Takes the damage in full (no armour here); true when it was taken. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Always takes the full amount and returns true; Minecraft's version applies armour and
        // invulnerability and can return false.
        setHealth(health - amount);
        return true;
    }
}
