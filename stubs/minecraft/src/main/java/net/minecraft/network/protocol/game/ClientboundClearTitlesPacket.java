// Stand-in for Minecraft's ClientboundClearTitlesPacket (clears the title) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearTitlesPacket(boolean resetTimes) implements Packet<Object> {
}
