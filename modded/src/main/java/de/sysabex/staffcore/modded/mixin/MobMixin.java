/*
 * Asks ModdedGame.target before a mob takes a new target and cancels setTarget on a veto; the
 * target argument is passed on unchanged.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobMixin {

  /**
   * A vetoed target is never set, so the mob keeps its old one (or none).
   */
  @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
  private void staffcore$target(LivingEntity target, CallbackInfo callback) {
    if (ModdedGame.target((Mob) (Object) this, target)) {
      callback.cancel();
    }
  }
}
