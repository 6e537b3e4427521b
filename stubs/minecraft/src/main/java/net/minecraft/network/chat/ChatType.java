// Stand-in for Minecraft's ChatType, only the Bound form a chat callback receives.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    /** The chat kind bound to the sender's name. */
    public record Bound(String kind, Component name) {
    }
}
