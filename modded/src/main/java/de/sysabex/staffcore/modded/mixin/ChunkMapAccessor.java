package de.sysabex.staffcore.modded.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the chunk map's tracked-entity table, so tracking can be driven from outside the map. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

  /**
   * Keyed by entity id. The value type is a wildcard, so callers must check for
   * TrackedEntityAccess.
   */
  @Accessor("entityMap")
  Int2ObjectMap<?> staffcore$entityMap();
}
