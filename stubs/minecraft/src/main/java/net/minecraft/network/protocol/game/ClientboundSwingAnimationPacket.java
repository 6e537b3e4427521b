// Stand-in for Minecraft's ClientboundSwingAnimationPacket (an arm swing) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSwingAnimationPacket(int id, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation) implements Packet<Object> {
}
