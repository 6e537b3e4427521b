/*
 * Hooks the per-player packet handler so that each incoming action (moves, entity use, drops, hand
 * swaps, container clicks, typed commands, hotbar changes and swings) is offered to ModdedGame,
 * and cancels the vanilla handler when the hook returns true. The player always comes from the
 * listener's own player field. Apart from packets, it wraps the leave broadcast in
 * removePlayerFromWorld so that ModdedGame.quitMessage can suppress it.
 */
package de.sysabex.staffcore.modded.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import de.sysabex.staffcore.modded.ModdedGame;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.LastSeenMessages;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The player's own actions, as their packets arrive. A game packet first reaches its handler on
 * the network thread, which hands it on to the server thread and runs the handler there again; the
 * hooks act on the server-thread pass only (most check that themselves).
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {

  /**
   * Reads the connection's player, cast through Object because this is typed as the mixin class.
   */
  private ServerPlayer staffcore$player() {
    return ((ServerGamePacketListenerImpl) (Object) this).player;
  }

  /**
   * True on the server thread's pass of a packet and false on the network thread's, as the
   * server's own isSameThread decides.
   */
  private boolean staffcore$onServerThread() {
    return staffcore$player().level().getServer().isSameThread();
  }

  /**
   * The move hook has no thread check of its own, so one is made here, or each move would fire
   * twice. A vetoed move was already sent back by the hook, so vanilla must not apply it.
   */
  @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
  private void staffcore$move(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
    ServerPlayer player = staffcore$player();
    // The packet's getters fall back to the player's current value when the packet carries no
    // position or no rotation, so ModdedGame.move always gets a full target.
    if (staffcore$onServerThread()
        && ModdedGame.move(player, packet.getX(player.getX()), packet.getY(player.getY()),
            packet.getZ(player.getZ()), packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()))) {
      callback.cancel();
    }
  }

  /**
   * Only uses of an entity are interactions; attacks reach the damage hook. The packet names its
   * hand only through its handler, and the target is looked up on the server thread only.
   */
  @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
  private void staffcore$interactEntity(ServerboundInteractPacket packet, CallbackInfo callback) {
    // The network pass returns before the dispatch below, so the target lookup and the hook run
    // once per packet.
    if (!staffcore$onServerThread()) {
      return;
    }
    // A one-element array lets the anonymous handler hand out the hand it was given; it stays null
    // for an attack.
    InteractionHand[] hand = new InteractionHand[1];
    packet.dispatch(new ServerboundInteractPacket.Handler() {
      @Override
      public void onInteraction(InteractionHand used) {
        hand[0] = used;
      }

      @Override
      public void onInteraction(InteractionHand used, Vec3 location) {
        hand[0] = used;
      }

      @Override
      public void onAttack() {
      }
    });
    ServerPlayer player = staffcore$player();
    // An attack leaves the hand null and skips the hook; whatever getTarget finds is passed on
    // unchanged.
    if (hand[0] != null && ModdedGame.interactEntity(player, packet.getTarget(player.level()), hand[0])) {
      callback.cancel();
    }
  }

  /**
   * Dropping with the drop key and swapping hands. Block digging, the other actions, has its own
   * hook in ServerPlayerGameModeMixin.
   */
  @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
  private void staffcore$playerAction(ServerboundPlayerActionPacket packet, CallbackInfo callback) {
    ServerboundPlayerActionPacket.Action action = packet.getAction();
    // Both drop actions go to the same hook. Other actions, digging included, pass through
    // untouched, and the thread check is left to the hooks themselves.
    if ((action == ServerboundPlayerActionPacket.Action.DROP_ITEM
        || action == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS)
        && ModdedGame.drop(staffcore$player())) {
      callback.cancel();
    } else if (action == ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND
        && ModdedGame.swapHands(staffcore$player())) {
      callback.cancel();
    }
  }

  @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
  private void staffcore$inventoryClick(ServerboundContainerClickPacket packet, CallbackInfo callback) {
    // Every kind of click is reported the same way; the packet's slot and button are not passed
    // on.
    if (ModdedGame.inventoryClick(staffcore$player())) {
      callback.cancel();
    }
  }

  /**
   * Typed commands run on the server thread, after the chat checks; a veto there leaves the
   * signed-chat bookkeeping of the packet intact.
   */
  @Inject(method = "performUnsignedChatCommand", at = @At("HEAD"), cancellable = true)
  private void staffcore$command(String command, CallbackInfo callback) {
    if (ModdedGame.command(staffcore$player(), command)) {
      callback.cancel();
    }
  }

  @Inject(method = "performSignedChatCommand", at = @At("HEAD"), cancellable = true)
  private void staffcore$signedCommand(
      ServerboundChatCommandSignedPacket packet, LastSeenMessages lastSeen, CallbackInfo callback) {
    // Signed commands reach the same hook as unsigned ones, with the packet's command text, so
    // both paths are vetoed alike.
    if (ModdedGame.command(staffcore$player(), packet.command())) {
      callback.cancel();
    }
  }

  /**
   * Returning false skips only the leave broadcast; the player still leaves the world.
   */
  @WrapWithCondition(
      method = "removePlayerFromWorld",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"))
  private boolean staffcore$quitMessage(PlayerList list, Component message, boolean overlay) {
    // Returning true lets the broadcast happen. The list, message and overlay flag come from the
    // wrapped call's signature and are not used.
    return ModdedGame.quitMessage(staffcore$player());
  }

  @Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
  private void staffcore$heldItem(ServerboundSetCarriedItemPacket packet, CallbackInfo callback) {
    // ModdedGame.heldItem decides on the raw slot the client sent, which need not be a valid
    // hotbar index.
    if (ModdedGame.heldItem(staffcore$player(), packet.getSlot())) {
      callback.cancel();
    }
  }

  @Inject(method = "handleAnimate", at = @At("HEAD"))
  private void staffcore$swing(ServerboundSwingPacket packet, CallbackInfo callback) {
    // Swings are only reported and never cancelled, so this inject is not cancellable.
    ModdedGame.swing(staffcore$player());
  }
}
