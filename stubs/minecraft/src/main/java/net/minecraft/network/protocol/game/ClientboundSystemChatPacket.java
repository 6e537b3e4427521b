// Stand-in for Minecraft's ClientboundSystemChatPacket (a system message, in chat or on the action bar) as a plain record; sent by the stand-in itself.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(net.minecraft.network.chat.Component content, boolean overlay) implements Packet<Object> {
}
