// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.PacketWrapper): a
// packet; the stand-in keeps its fields only to print them.
package com.github.retrooper.packetevents.wrapper;

import java.util.Arrays;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {

    private final Object[] fields;

    protected PacketWrapper(final Object... fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().replace("WrapperPlayServer", "") + Arrays.deepToString(fields);
    }
}
