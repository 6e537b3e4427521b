/*
 * Hooks PlayerList so the game layer can suppress a player's join broadcast and be told when a
 * player respawns.
 */
package de.sysabex.staffcore.modded.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

  @WrapWithCondition(
      method = "placeNewPlayer",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"))
  private boolean staffcore$joinMessage(
      PlayerList list, Component message, boolean overlay, @Local(argsOnly = true) ServerPlayer player) {
    return ModdedGame.joinMessage(player);
  }

  @Inject(method = "respawn", at = @At("RETURN"))
  private void staffcore$respawn(
      ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason,
      CallbackInfoReturnable<ServerPlayer> callback) {
    // respawn returns a new player object, so levelChanged gets that new player and the old
    // player's level, which is needed to compare where the player was. respawned is then called
    // with the new player.
    if (callback.getReturnValue() != null) {
      ModdedGame.levelChanged(callback.getReturnValue(), old.level());
      ModdedGame.respawned(callback.getReturnValue());
    }
  }
}
