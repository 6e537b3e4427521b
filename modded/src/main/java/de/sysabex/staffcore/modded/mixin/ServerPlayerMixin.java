/*
 * Hooks two ServerPlayer methods. In teleport, ModdedGame.teleport can veto the move, and the
 * method then returns null. In die, ModdedGame.death runs first and can clear what the player
 * would otherwise drop.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {

  /**
   * Teleports of a player (commands, portals) pass here. The descriptor
   * picks the ServerPlayer-returning method, not the compiler's bridge that returns Entity. A veto
   * answers null, the game's answer for a teleport that did not happen.
   */
  @Inject(
      method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
      at = @At("HEAD"), cancellable = true)
  private void staffcore$teleport(
      TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> callback) {
    // The player and the TeleportTransition, with its target level and position, go to the hook,
    // which builds the event's from and to locations.
    if (ModdedGame.teleport((ServerPlayer) (Object) this, transition)) {
      callback.setReturnValue(null);
    }
  }

  /**
   * At HEAD the inventory and experience are still there, so clearing them here keeps them from
   * being dropped.
   */
  @Inject(method = "die", at = @At("HEAD"))
  private void staffcore$death(DamageSource source, CallbackInfo callback) {
    // The hook cannot cancel, so death always goes on; only the inventory and experience can be
    // changed before anything is dropped.
    ModdedGame.death((ServerPlayer) (Object) this);
  }
}
