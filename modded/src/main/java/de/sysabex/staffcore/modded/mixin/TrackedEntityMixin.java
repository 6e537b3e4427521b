/*
 * Mixed into ChunkMap's per-entity tracker. It keeps a hidden entity from being tracked for a
 * viewer, and exposes updatePlayer and removePlayer through TrackedEntityAccess so
 * ModdedVisibility can drive them.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;
import de.sysabex.staffcore.modded.TrackedEntityAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin implements TrackedEntityAccess {

  @Shadow
  @Final
  private Entity entity;

  @Shadow
  public abstract void removePlayer(ServerPlayer player);

  @Shadow
  public abstract void updatePlayer(ServerPlayer player);

  @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
  private void staffcore$skipHidden(ServerPlayer viewer, CallbackInfo callback) {
    // Each update for a viewer checks visibility first. For a hidden pair, the viewer is removed
    // and the normal add is skipped, so the entity stays gone even while the viewer remains in
    // range.
    if (ModdedGame.hidden(viewer, entity)) {
      removePlayer(viewer);
      callback.cancel();
    }
  }

  @Override
  public void staffcore$updatePlayer(ServerPlayer viewer) {
    // This goes through the real updatePlayer, so the hidden check above still applies when
    // visibility is re-applied.
    updatePlayer(viewer);
  }

  @Override
  public void staffcore$removePlayer(ServerPlayer viewer) {
    removePlayer(viewer);
  }
}
