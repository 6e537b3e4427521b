/*
 * Exposes Entity's static shared-flags and pose data keys. The mixin replaces both bodies, so the
 * AssertionError is reached only if the accessor was never applied.
 */
package de.sysabex.staffcore.modded.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityDataAccessor {

  @Accessor("DATA_SHARED_FLAGS_ID")
  static net.minecraft.network.syncher.EntityDataAccessor<Byte> staffcore$sharedFlags() {
    throw new AssertionError();
  }

  @Accessor("DATA_POSE")
  static net.minecraft.network.syncher.EntityDataAccessor<Pose>
      staffcore$pose() {
    throw new AssertionError();
  }
}
