// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.data.EntityDataType).
package com.github.retrooper.packetevents.protocol.entity.data;

/**
 * Holds only a name, no serializer.
 */
public final class EntityDataType<T> {

    private final String name;

    EntityDataType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
