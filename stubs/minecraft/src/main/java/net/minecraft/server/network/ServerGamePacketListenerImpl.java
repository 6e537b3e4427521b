// Stand-in for Minecraft's ServerGamePacketListenerImpl: the in-game connection of one player.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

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

    /** The player leaves the game on the server thread. */
    @Override
    public void onDisconnect(Component reason) {
        super.onDisconnect(reason);
        if (server.isSameThread()) server.getPlayerList().remove(player);
        else server.execute(() -> server.getPlayerList().remove(player));
    }
}
