// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.Equipment).
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.protocol.item.ItemStack;

/**
 * Fields only feed toString; no getters here.
 */
public class Equipment {

    private final EquipmentSlot slot;
    private final ItemStack item;

    public Equipment(final EquipmentSlot slot, final ItemStack item) {
        this.slot = slot;
        this.item = item;
    }

    @Override
    public String toString() {
        return slot + "=" + item;
    }
}
