// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket (the player's abilities) as a plain record; sent by the stand-in itself.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerAbilitiesPacket(boolean mayfly, boolean flying) implements Packet<Object> {
}
