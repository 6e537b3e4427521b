// Stand-in for Minecraft's ServerboundChatCommandSignedPacket (a typed command with signed
// arguments), only the command line; no signatures here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandSignedPacket(String command) implements Packet<Object> {
}
