// Stand-in for Minecraft's ServerLoginPacketListenerImpl: a connection that is logging in. The
// profile field is public here; on a real server the Fabric mod needs its access widener for it.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.networking.v1.context.PacketContext;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerLoginPacketListenerImpl extends ServerCommonPacketListenerImpl {
    public GameProfile authenticatedProfile;
    private volatile boolean verified;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        super(server, connection);
    }

    @Override
    protected String clientName() {
        return authenticatedProfile == null ? String.valueOf(connection.getRemoteAddress()) : authenticatedProfile.name();
    }

    /** Ends the login; the server places the player in the game next. */
    public void verifyLoginAndFinishConnectionSetup(GameProfile profile) {
        // Always succeeds here; the game checks bans, the whitelist and a full server first and
        // may refuse the login.
        authenticatedProfile = profile;
        verified = true;
    }

    public boolean isVerified() {
        return verified;
    }

    /** Added by Fabric API: what the networking layer knows about this connection. */
    public PacketContext getPacketContext() {
        return new PacketContext() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Key<T> key) {
                return key == PacketContext.CONNECTION ? (T) connection : null;
            }
        };
    }
}
