/*
 * An accessor whose setter writes the packet's entries field directly.
 */
package de.sysabex.staffcore.modded.mixin;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Replaces the entry list of a player-info-update packet. */
@Mixin(ClientboundPlayerInfoUpdatePacket.class)
public interface PlayerInfoUpdatePacketAccessor {

  @Mutable
  @Accessor("entries")
  void staffcore$setEntries(List<ClientboundPlayerInfoUpdatePacket.Entry> entries);
}
