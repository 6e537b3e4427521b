// Stand-in for Minecraft's ClientboundRotateHeadPacket (an entity's head yaw, a byte of 256 steps).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundRotateHeadPacket(int entityId, byte yHeadRot) implements Packet<Object> {
    /** The wire form: the entity id as a VarInt, then the packed angle. */
    public static final StreamCodec<FriendlyByteBuf, ClientboundRotateHeadPacket> STREAM_CODEC =
            buf -> new ClientboundRotateHeadPacket(buf.readVarInt(), buf.readByte());
}
