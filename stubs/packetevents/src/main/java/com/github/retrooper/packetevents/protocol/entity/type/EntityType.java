// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.type.EntityType).
package com.github.retrooper.packetevents.protocol.entity.type;

public final class EntityType {

    private final String name;

    EntityType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
