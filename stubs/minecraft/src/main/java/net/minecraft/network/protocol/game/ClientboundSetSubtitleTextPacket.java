// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket (the subtitle) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(net.minecraft.network.chat.Component text) implements Packet<Object> {
}
