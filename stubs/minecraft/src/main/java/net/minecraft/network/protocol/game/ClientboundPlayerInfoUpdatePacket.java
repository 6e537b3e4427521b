// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (tab-list entries). A class, not a
// record: its entry list is a private final field that a mixin accessor replaces.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        this.entries = players.stream().map(Entry::new).toList();
    }

    /** Everything a client needs to list players it has not seen before. */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), players);
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoUpdatePacket[actions=" + actions + ", players="
                + entries.stream().map(e -> e.profile().name()).toList() + "]";
    }

    public enum Action {
        /**
         * Minecraft has more actions, such as INITIALIZE_CHAT and UPDATE_DISPLAY_NAME, so allOf in
         * createPlayerInitializing covers fewer here.
         */
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
            Component displayName, boolean showHat, int listOrder, RemoteChatSession.Data chatSession) {
        Entry(ServerPlayer player) {
            // Display name, hat, list order and chat session are fixed here, where Minecraft reads
            // them from the player.
            this(player.getUUID(), new GameProfile(player.getUUID(), player.nameAndId().name()), true,
                    player.connection == null ? 0 : player.connection.latency(), player.gameMode(), null, true, 0, null);
        }
    }
}
