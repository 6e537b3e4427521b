// Stand-in for Minecraft's ClientboundHurtAnimationPacket (the hurt animation of an entity) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundHurtAnimationPacket(int id, float yaw) implements Packet<Object> {
}
