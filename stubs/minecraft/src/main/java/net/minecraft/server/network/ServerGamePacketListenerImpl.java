// Stand-in for Minecraft's ServerGamePacketListenerImpl: the in-game connection of one player. The
// packet handlers are where StaffCore's mixins hook the player's own actions.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.LastSeenMessages;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
        player.connection = this;
    }

    @Override
    protected String clientName() {
        return player.nameAndId().name();
    }

    /** Moves the player and tells its client. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setRot(yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    /** The client moved or turned. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // Any position is taken as sent, with none of the game's checks against moving too fast or
        // too far.
        player.setPos(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
        player.setRot(packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
    }

    /** Entities here have no behaviour to use or attack. */
    public void handleInteract(ServerboundInteractPacket packet) {
    }

    /** Drops the selected stack (or one of it), or swaps it with the offhand; digging is not played here. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        Inventory inventory = player.getInventory();
        int selected = inventory.getSelectedSlot();
        switch (packet.getAction()) {
            // The removed items vanish here; the game spawns them as a dropped item entity.
            case DROP_ITEM -> inventory.removeItem(selected, 1);
            case DROP_ALL_ITEMS -> inventory.removeItemNoUpdate(selected);
            case SWAP_ITEM_WITH_OFFHAND -> {
                ItemStack held = inventory.removeItemNoUpdate(selected);
                inventory.setItem(selected, inventory.removeItemNoUpdate(40));
                inventory.setItem(40, held);
            }
            default -> { }
        }
    }

    /** A click into the open container. */
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (packet.containerId() == player.containerMenu.containerId) {
            player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        }
    }

    /** A command the client typed without signed arguments. */
    private void performUnsignedChatCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** A command with signed arguments; signatures are not checked here. */
    private void performSignedChatCommand(ServerboundChatCommandSignedPacket packet, LastSeenMessages lastSeen) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    /** The client picked another hotbar slot. */
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() >= 0 && packet.getSlot() < Inventory.getSelectionSize()) {
            player.getInventory().setSelectedSlot(packet.getSlot());
        }
    }

    /** The client swung an arm; nobody here watches it. */
    public void handleAnimate(ServerboundSwingPacket packet) {
    }

    /** The player leaves the game on the server thread. */
    @Override
    public void onDisconnect(Component reason) {
        super.onDisconnect(reason);
        if (server.isSameThread()) removePlayerFromWorld();
        else server.execute(this::removePlayerFromWorld);
    }

    /** Everyone is told the player left, then the player list lets the player go. */
    private void removePlayerFromWorld() {
        server.getPlayerList().broadcastSystemMessage(Component.literal(player.nameAndId().name() + " left the game")
                .withColor("yellow"), false);
        server.getPlayerList().remove(player);
    }
}
