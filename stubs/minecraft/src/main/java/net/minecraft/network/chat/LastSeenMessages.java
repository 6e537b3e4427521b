// Stand-in for Minecraft's LastSeenMessages (the chat messages a client acknowledged with a signed
// packet); there is no signed chat here, so it holds nothing.
package net.minecraft.network.chat;

public record LastSeenMessages() {
}
