// Stand-in for Minecraft's RemoteChatSession, only the Data type a tab-list entry names.
package net.minecraft.network.chat;

import java.util.UUID;

public final class RemoteChatSession {
    private RemoteChatSession() {
    }

    /**
     * Minecraft's Data also carries the profile public key.
     */
    public record Data(UUID sessionId) {
    }
}
