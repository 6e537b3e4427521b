// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.type.EntityTypes),
// only the type StaffCore spawns.
package com.github.retrooper.packetevents.protocol.entity.type;

public final class EntityTypes {

    public static final EntityType PLAYER = new EntityType("minecraft:player");

    private EntityTypes() {
    }
}
