/*
 * Lets ModdedGame.pickup stop a server player from picking up an item entity: at the start of
 * playerTouch it asks the hook and cancels the rest of the method when the hook returns true.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {

  /**
   * A vetoed pickup leaves the item lying; it is offered again on the next touch.
   */
  @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
  private void staffcore$pickup(Player player, CallbackInfo callback) {
    // Player instances that are not ServerPlayer are never asked and pick items up as usual.
    if (player instanceof ServerPlayer serverPlayer && ModdedGame.pickup(serverPlayer)) {
      callback.cancel();
    }
  }
}
