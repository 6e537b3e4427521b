// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (removes entities from the client) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<Object> {
}
