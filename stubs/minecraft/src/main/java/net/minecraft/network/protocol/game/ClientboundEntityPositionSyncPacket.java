// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket (an entity's position and rotation) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundEntityPositionSyncPacket(int id, net.minecraft.world.entity.PositionPath values, float yRot, float xRot, boolean onGround) implements Packet<Object> {
}
