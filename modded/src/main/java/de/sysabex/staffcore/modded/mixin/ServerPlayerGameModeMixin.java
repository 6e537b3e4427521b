/*
 * Lets the game layer veto item and block interactions before the server handles them. Each
 * injection runs at the head of its method, and a true result from ModdedGame cancels the vanilla
 * handling.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.core.event.game.PlayerInteractEvent;
import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeMixin {

  /**
   * The owning player, used by the injections whose target methods have no player parameter.
   */
  @Shadow
  @Final
  protected ServerPlayer player;

  @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
  private void staffcore$useItemOn(
      ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
      BlockHitResult hit, CallbackInfoReturnable<InteractionResult> callback) {
    if (ModdedGame.interact(player, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
        hit.getBlockPos(), hand)) {
      // Returning FAIL at the head skips the whole vanilla useItemOn, so neither the block nor the
      // held item acts.
      callback.setReturnValue(InteractionResult.FAIL);
    }
  }

  @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
  private void staffcore$useItem(
      ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
      CallbackInfoReturnable<InteractionResult> callback) {
    // Using an item in the air has no block, so the position passed on is null.
    if (ModdedGame.interact(player, PlayerInteractEvent.Action.RIGHT_CLICK_AIR, null, hand)) {
      callback.setReturnValue(InteractionResult.FAIL);
    }
  }

  @Inject(method = "handleBlockBreakAction", at = @At("HEAD"), cancellable = true)
  private void staffcore$leftClickBlock(
      BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction direction, int maxY,
      int sequence, CallbackInfo callback) {
    // Only START_DESTROY_BLOCK counts as a left click, so each click is reported once and abort or
    // stop actions pass through.
    if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK
        && ModdedGame.interact(player, PlayerInteractEvent.Action.LEFT_CLICK_BLOCK, pos,
            InteractionHand.MAIN_HAND)) {
      callback.cancel();
    }
  }

  @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
  private void staffcore$destroyBlock(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
    // This is a separate check from the left-click one and runs when the block would actually
    // break. Returning false reports that no block was destroyed.
    if (ModdedGame.blockBreak(player, pos)) {
      callback.setReturnValue(false);
    }
  }
}
