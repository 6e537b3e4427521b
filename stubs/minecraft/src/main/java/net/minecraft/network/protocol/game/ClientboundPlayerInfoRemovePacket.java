// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (removes tab-list entries) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(java.util.List<java.util.UUID> profileIds) implements Packet<Object> {
}
