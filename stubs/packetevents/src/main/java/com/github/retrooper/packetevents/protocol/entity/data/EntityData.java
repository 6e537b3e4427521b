// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.data.EntityData):
// one metadata entry.
package com.github.retrooper.packetevents.protocol.entity.data;

/**
 * Fields serve only toString; PacketEvents' EntityData has getters too.
 */
public class EntityData<T> {

    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(final int index, final EntityDataType<T> type, final T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return index + ":" + type + "=" + value;
    }
}
