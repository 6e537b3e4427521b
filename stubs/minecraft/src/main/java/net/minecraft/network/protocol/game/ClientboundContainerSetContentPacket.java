// Stand-in for Minecraft's ClientboundContainerSetContentPacket (a container's full contents) as a plain record; sent by the stand-in itself.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetContentPacket(int containerId, java.util.List<net.minecraft.world.item.ItemStack> items, net.minecraft.world.item.ItemStack carried) implements Packet<Object> {
}
