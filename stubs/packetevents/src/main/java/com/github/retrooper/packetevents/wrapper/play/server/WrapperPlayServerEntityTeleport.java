// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {

    public WrapperPlayServerEntityTeleport(final int entityId, final Vector3d position, final float yaw, final float pitch, final boolean onGround) {
        super(entityId, position, yaw, pitch, onGround);
    }
}
