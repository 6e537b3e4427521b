/*
 * Hooks the two-argument send on server connections. Only player-info-update packets sent on game
 * connections are passed to ModdedGame.filterPlayerInfo, together with the player receiving them.
 */
package de.sysabex.staffcore.modded.mixin;

import de.sysabex.staffcore.modded.ModdedGame;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Filters hidden players out of player-info-update packets sent on game connections: when the
 * filter changes a packet, the original is cancelled and the filtered one, if any, is sent instead.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerImplMixin {

  @Shadow
  public abstract void send(Packet<?> packet, ChannelFutureListener listener);

  @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V",
      at = @At("HEAD"), cancellable = true)
  private void staffcore$filterHiddenPlayers(
      Packet<?> packet, ChannelFutureListener listener, CallbackInfo callback) {
    // Other packets and non-game connections pass through unchanged. The cast through Object is
    // needed because the mixin class is unrelated to ServerGamePacketListenerImpl at compile time.
    if (!(packet instanceof ClientboundPlayerInfoUpdatePacket info)
        || !((Object) this instanceof ServerGamePacketListenerImpl game)) {
      return;
    }
    Packet<?> filtered = ModdedGame.filterPlayerInfo(game.player, info);
    // The filter signals "unchanged" by returning the same instance and "drop" by returning null.
    // The re-send goes through send again, so this hook sees the filtered packet too.
    if (filtered != packet) {
      callback.cancel();
      if (filtered != null) {
        send(filtered, listener);
      }
    }
  }
}
