/*
 * Records, for each viewer UUID, the set of target UUIDs that viewer must not see. It also pushes
 * that state to clients. Empty sets are removed whenever they arise, so isEmpty tells whether
 * anyone is hidden at all. hide, show and forget change only the record; apply sends the matching
 * tab-list packet and drives the target's tracker entry.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.modded.mixin.ChunkMapAccessor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;

public final class ModdedVisibility {

  private final Map<UUID, Set<UUID>> hidden = new ConcurrentHashMap<>();

  /** Whether {@code viewer} must not see {@code target}. */
  public boolean isHidden(UUID viewer, UUID target) {
    // This fast path skips the per-viewer lookup while nobody is hidden.
    if (hidden.isEmpty()) {
      return false;
    }
    Set<UUID> targets = hidden.get(viewer);
    return targets != null && targets.contains(target);
  }

  public boolean isEmpty() {
    return hidden.isEmpty();
  }

  boolean hide(UUID viewer, UUID target) {
    // Returns true only when the target is newly added, so hiding the same pair twice returns
    // false the second time.
    return hidden.computeIfAbsent(viewer, key -> ConcurrentHashMap.newKeySet()).add(target);
  }

  boolean show(UUID viewer, UUID target) {
    Set<UUID> targets = hidden.get(viewer);
    boolean changed = targets != null && targets.remove(target);
    if (targets != null && targets.isEmpty()) {
      // The two-argument remove drops the key only while it still maps to this same set.
      hidden.remove(viewer, targets);
    }
    return changed;
  }

  void forget(UUID player) {
    // The player is first dropped as a viewer, then removed as a target from every other viewer's
    // set. Sets left empty are pruned, and ConcurrentHashMap allows removal while its entries are
    // being iterated.
    hidden.remove(player);
    for (Map.Entry<UUID, Set<UUID>> entry : hidden.entrySet()) {
      entry.getValue().remove(player);
      if (entry.getValue().isEmpty()) {
        hidden.remove(entry.getKey(), entry.getValue());
      }
    }
  }

  void clear() {
    hidden.clear();
  }

  /**
   * Corrects what {@code viewer} sees of {@code target} right now: the tab list entry is removed or
   * re-sent, and the entity tracker drops or updates the target for that viewer.
   */
  void apply(ServerPlayer viewer, ServerPlayer target) {
    // Disconnected players and a player viewing themselves are skipped.
    if (viewer.hasDisconnected() || target.hasDisconnected() || viewer == target) {
      return;
    }
    TrackedEntityAccess tracked = tracked(target);
    if (isHidden(viewer.getUUID(), target.getUUID())) {
      viewer.connection.send(
          new ClientboundPlayerInfoRemovePacket(
              List.of(target.getUUID())));
      // Without a tracker entry, only the tab list is corrected.
      if (tracked != null) {
        tracked.staffcore$removePlayer(viewer);
      }
    } else {
      viewer.connection.send(
          ClientboundPlayerInfoUpdatePacket
              .createPlayerInitializing(List.of(target)));
      if (tracked != null) {
        tracked.staffcore$updatePlayer(viewer);
      }
    }
  }

  private static TrackedEntityAccess tracked(ServerPlayer target) {
    Object tracked =
        ((ChunkMapAccessor) target.level().getChunkSource().chunkMap)
            .staffcore$entityMap()
            .get(target.getId());
    // Yields null when the target has no entry in the chunk map's table, or when the entry does
    // not implement TrackedEntityAccess.
    return tracked instanceof TrackedEntityAccess access ? access : null;
  }
}
