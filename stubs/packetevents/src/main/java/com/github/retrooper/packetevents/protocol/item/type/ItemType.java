// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.item.type.ItemType).
package com.github.retrooper.packetevents.protocol.item.type;

public final class ItemType {

    private final String name;

    ItemType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
