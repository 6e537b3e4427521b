// Stand-in for Minecraft's DamageSource, only the attacker StaffCore reads.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(Entity attacker) {
    public Entity getEntity() {
        return attacker;
    }
}
