/*
 * Passes the ServerStatus the server has just built through ModdedServerList.status and returns
 * whatever that gives back, which can be the very same object when nothing needs changing.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedServerList;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

  /**
   * The server-list answer is rewritten where the server builds it, so the answer pings get
   * carries the maintenance MOTD and version text. Setting a return value needs cancellable.
   */
  @Inject(method = "buildServerStatus", at = @At("RETURN"), cancellable = true)
  private void staffcore$status(CallbackInfoReturnable<ServerStatus> callback) {
    // The hook runs at RETURN, so getReturnValue holds the finished status.
    callback.setReturnValue(ModdedServerList.status(callback.getReturnValue()));
  }
}
