// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.EnumSet;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {

    public WrapperPlayServerPlayerInfoUpdate(final EnumSet<Action> actions, final PlayerInfo... entries) {
        super(actions, entries);
    }

    /** The actions StaffCore sends (the player list from 1.19.3). */
    public enum Action {
        /**
         * Only ADD_PLAYER; PacketEvents also has actions such as UPDATE_LISTED and
         * UPDATE_GAME_MODE.
         */
        ADD_PLAYER
    }

    /** One player-list entry. */
    public static class PlayerInfo {

        private final UserProfile profile;
        private boolean listed = true;
        private int latency;
        private GameMode gameMode;

        public PlayerInfo(final UserProfile profile) {
            this.profile = profile;
        }

        public void setListed(final boolean value) {
            this.listed = value;
        }

        public void setLatency(final int value) {
            this.latency = value;
        }

        public void setGameMode(final GameMode value) {
            this.gameMode = value;
        }

        @Override
        public String toString() {
            return profile + (listed ? " listed " : " unlisted ") + gameMode + " " + latency + "ms";
        }
    }
}
