/*
 * Lets ModdedGame.hunger veto food exhaustion for server players by cancelling causeFoodExhaustion
 * at its start. The amount is not passed on, so a veto drops every source of exhaustion alike.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerMixin {

  /**
   * Exhaustion is what makes the food level drop. A veto discards it, so the player stays fed
   * while eating and healing still work.
   */
  @Inject(method = "causeFoodExhaustion", at = @At("HEAD"), cancellable = true)
  private void staffcore$hunger(float exhaustion, CallbackInfo callback) {
    // Only ServerPlayer instances are asked; the exhaustion of any other player is never
    // cancelled.
    if ((Object) this instanceof ServerPlayer player && ModdedGame.hunger(player)) {
      callback.cancel();
    }
  }
}
