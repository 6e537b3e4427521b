// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.pose.EntityPose).
package com.github.retrooper.packetevents.protocol.entity.pose;

/**
 * PacketEvents' EntityPose has more poses than these two, such as SLEEPING and SWIMMING.
 */
public enum EntityPose {
    STANDING, CROUCHING
}
