// Stand-in for Minecraft's ServerboundSwingPacket (the client swung an arm) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundSwingPacket(InteractionHand hand) implements Packet<Object> {
}
