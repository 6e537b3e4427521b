// Stand-in for Minecraft's ClientboundSetEntityDataPacket (synchronised entity data) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityDataPacket(int id, java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> packedItems) implements Packet<Object> {
}
