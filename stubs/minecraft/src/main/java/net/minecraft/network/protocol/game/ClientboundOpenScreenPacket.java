// Stand-in for Minecraft's ClientboundOpenScreenPacket (opens a container screen) as a plain record; sent by the stand-in itself.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundOpenScreenPacket(int containerId, net.minecraft.world.inventory.MenuType<?> type, net.minecraft.network.chat.Component title) implements Packet<Object> {
}
