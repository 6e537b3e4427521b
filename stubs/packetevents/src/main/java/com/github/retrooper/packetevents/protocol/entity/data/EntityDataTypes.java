// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes),
// only the types StaffCore sends.
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

public final class EntityDataTypes {

    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("byte");
    public static final EntityDataType<EntityPose> ENTITY_POSE = new EntityDataType<>("pose");

    private EntityDataTypes() {
    }
}
