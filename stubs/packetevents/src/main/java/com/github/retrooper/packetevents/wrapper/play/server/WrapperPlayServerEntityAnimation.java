// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityAnimation extends PacketWrapper<WrapperPlayServerEntityAnimation> {

    public WrapperPlayServerEntityAnimation(final int entityId, final EntityAnimationType type) {
        super(entityId, type);
    }

    /** The animations StaffCore plays. */
    public enum EntityAnimationType {
        /**
         * Only two values; PacketEvents lists more animation types.
         */
        SWING_MAIN_ARM, HURT
    }
}
