// Stand-in for Minecraft's EntityType: a kind of entity that can be created in a level.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final String name;
    private final Function<Level, T> factory;

    public EntityType(String name, Function<Level, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /** Null for kinds that are not created this way (players). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(level);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
