/*
 * Hooks the start of BlockItem.place so that a player's block placement can be vetoed: the handler
 * passes the player, the target position and the block to ModdedGame.blockPlace and, when that
 * returns true, ends place at once with FAIL.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class BlockItemMixin {

  /**
   * Shadowed so that the handler can read the block this item places; Mixin links it to
   * BlockItem's own getBlock, so it needs no body here.
   */
  @Shadow
  public abstract Block getBlock();

  /**
   * The context's clicked position is already where the block goes. Placements without a player
   * (dispensers) are not asked. FAIL leaves the level and the stack untouched.
   */
  @Inject(method = "place", at = @At("HEAD"), cancellable = true)
  private void staffcore$blockPlace(
      BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> callback) {
    if (context.getPlayer() instanceof ServerPlayer player
        && ModdedGame.blockPlace(player, context.getClickedPos(), getBlock())) {
      callback.setReturnValue(InteractionResult.FAIL);
    }
  }
}
