// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.UserProfile).
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/**
 * Fields only feed toString; no texture properties here.
 */
public class UserProfile {

    private final UUID uuid;
    private final String name;

    public UserProfile(final UUID uuid, final String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "/" + uuid;
    }
}
