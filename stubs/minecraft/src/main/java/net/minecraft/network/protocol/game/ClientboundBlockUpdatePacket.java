// Stand-in for Minecraft's ClientboundBlockUpdatePacket (one block's state) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBlockUpdatePacket(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState blockState) implements Packet<Object> {
}
