// Stand-in for Minecraft's PlayerChatMessage, only the members StaffCore calls.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
