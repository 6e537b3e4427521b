/*
 * Reports sneak and sprint changes of server players to ModdedGame just before Entity stores the
 * new value. Neither hook can cancel, and any entity that is not a ServerPlayer is skipped.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sneaking and sprinting are entity flags. At HEAD the flag still holds the old state, which the
 * hooks compare against to report changes only.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {

  @Inject(method = "setShiftKeyDown", at = @At("HEAD"))
  private void staffcore$sneak(boolean sneaking, CallbackInfo callback) {
    // this is typed as the mixin class, so it is widened to Object before being tested as a
    // ServerPlayer.
    if ((Object) this instanceof ServerPlayer player) {
      ModdedGame.sneak(player, sneaking);
    }
  }

  @Inject(method = "setSprinting", at = @At("HEAD"))
  private void staffcore$sprint(boolean sprinting, CallbackInfo callback) {
    if ((Object) this instanceof ServerPlayer player) {
      ModdedGame.sprint(player, sprinting);
    }
  }
}
