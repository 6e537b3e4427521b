// Stand-in for Minecraft's ClientboundSetHeldSlotPacket (the selected hotbar slot) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHeldSlotPacket(int slot) implements Packet<Object> {
}
