package de.sysabex.staffcore.modded;

import net.minecraft.server.level.ServerPlayer;

/** The two calls chunk tracking makes for one player, as published on ChunkMap's inner class. */
public interface TrackedEntityAccess {

  /**
   * Public entry points to the tracker's per-viewer update and remove, called from
   * ModdedVisibility.apply.
   */
  void staffcore$updatePlayer(ServerPlayer player);

  void staffcore$removePlayer(ServerPlayer player);
}
