// Stand-in for Minecraft's ClientboundSetTitleTextPacket (the title) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(net.minecraft.network.chat.Component text) implements Packet<Object> {
}
