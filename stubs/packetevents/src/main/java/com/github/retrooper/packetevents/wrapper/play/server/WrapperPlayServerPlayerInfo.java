// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfo).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerInfo extends PacketWrapper<WrapperPlayServerPlayerInfo> {

    public WrapperPlayServerPlayerInfo(final Action action, final PlayerData... data) {
        super(action, data);
    }

    /** The actions StaffCore sends (the player list before 1.19.3). */
    public enum Action {
        ADD_PLAYER, REMOVE_PLAYER
    }

    /** One player-list entry; the display name may be null. */
    public static class PlayerData {

        private final UserProfile profile;
        private final GameMode gameMode;
        private final int ping;

        /**
         * This stub drops the display name, unlike PacketEvents, which keeps it in the entry.
         */
        public PlayerData(final Object displayName, final UserProfile profile, final GameMode gameMode, final int ping) {
            this.profile = profile;
            this.gameMode = gameMode;
            this.ping = ping;
        }

        @Override
        public String toString() {
            return profile + " " + gameMode + " " + ping + "ms";
        }
    }
}
