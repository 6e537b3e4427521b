// Stand-in for Minecraft's ClientboundAddEntityPacket (spawns an entity for the client) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundAddEntityPacket(int id, java.util.UUID uuid, double x, double y, double z, float xRot, float yRot, net.minecraft.world.entity.EntityType<?> type, int data, net.minecraft.world.phys.Vec3 movement, double yHeadRot) implements Packet<Object> {
}
