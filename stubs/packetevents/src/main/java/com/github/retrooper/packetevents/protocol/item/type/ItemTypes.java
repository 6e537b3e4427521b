// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.item.type.ItemTypes):
// every "minecraft:" id names an item type here; anything else is unknown (null).
package com.github.retrooper.packetevents.protocol.item.type;

public final class ItemTypes {

    private ItemTypes() {
    }

    public static ItemType getByName(final String name) {
        // PacketEvents returns only registered item types; this stub makes a fresh type for any
        // "minecraft:" id.
        return name != null && name.startsWith("minecraft:") ? new ItemType(name) : null;
    }
}
