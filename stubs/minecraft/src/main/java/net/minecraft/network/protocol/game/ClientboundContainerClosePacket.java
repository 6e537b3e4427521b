// Stand-in for Minecraft's ClientboundContainerClosePacket (closes a container screen) as a plain record; sent by the stand-in itself.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<Object> {
}
