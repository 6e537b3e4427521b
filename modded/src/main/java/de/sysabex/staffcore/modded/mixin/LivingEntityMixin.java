/*
 * Gives ModdedGame.damage a veto over every hit a living entity takes on the server, passing the
 * victim, the DamageSource and the amount before hurtServer does any work.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

  /**
   * All server-side damage ends here, also that of players, whose overrides call it last. False
   * tells the caller no damage was taken.
   */
  @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
  private void staffcore$damage(
      ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
    // There is no ServerPlayer check here; ModdedGame.damage alone decides which victims and
    // sources it reports.
    if (ModdedGame.damage((LivingEntity) (Object) this, source, amount)) {
      callback.setReturnValue(false);
    }
  }
}
