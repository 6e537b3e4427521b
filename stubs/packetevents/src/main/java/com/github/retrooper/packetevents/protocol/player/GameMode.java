// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.GameMode).
package com.github.retrooper.packetevents.protocol.player;

public enum GameMode {
    SURVIVAL
}
