// Stand-in for Minecraft's ClientboundSetEquipmentPacket (an entity's equipment) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetEquipmentPacket(int entity, java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack>> slots) implements Packet<Object> {
}
