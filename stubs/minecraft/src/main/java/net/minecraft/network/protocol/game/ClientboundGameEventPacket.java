// Stand-in for Minecraft's ClientboundGameEventPacket (a game state change, e.g. the game mode) as a plain record; sent by the stand-in itself.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Minecraft names the event with a ClientboundGameEventPacket.Type, not a string.
 */
public record ClientboundGameEventPacket(String event, float param) implements Packet<Object> {
}
