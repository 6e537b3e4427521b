// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {

    public WrapperPlayServerSpawnEntity(final int entityId, final UUID uuid, final EntityType type, final Location location, final float headYaw, final int data, final Vector3d velocity) {
        super(entityId, uuid, type, location, headYaw, data, velocity);
    }
}
