// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.EquipmentSlot).
package com.github.retrooper.packetevents.protocol.player;

public enum EquipmentSlot {
    MAIN_HAND
}
