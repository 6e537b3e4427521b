// Stand-in for Minecraft's BuiltInRegistries, only the registries StaffCore reads, with a few entries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        for (String name : new String[]{"flame", "heart", "happy_villager", "cloud", "smoke"}) {
            PARTICLE_TYPE.register(name, new SimpleParticleType());
        }
        // A particle that needs extra data (a colour), so it is no simple type.
        PARTICLE_TYPE.register("dust", new ParticleType<>());
        Items.bootstrap();
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
