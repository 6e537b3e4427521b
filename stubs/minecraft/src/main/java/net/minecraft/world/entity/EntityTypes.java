// Stand-in for Minecraft's entity type constants, only the ones StaffCore uses.
package net.minecraft.world.entity;

public final class EntityTypes {
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>("lightning_bolt", LightningBolt::new);
    public static final EntityType<?> PLAYER = new EntityType<>("player", null);

    private EntityTypes() {
    }
}
