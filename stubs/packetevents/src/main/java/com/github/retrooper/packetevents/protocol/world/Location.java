// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.world.Location).
package com.github.retrooper.packetevents.protocol.world;

/**
 * Fields only print; PacketEvents' Location has getters too.
 */
public class Location {

    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(final double x, final double y, final double z, final float yaw, final float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z + " " + yaw + "/" + pitch;
    }
}
