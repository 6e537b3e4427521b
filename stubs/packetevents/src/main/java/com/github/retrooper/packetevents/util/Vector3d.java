// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.util.Vector3d).
package com.github.retrooper.packetevents.util;

/**
 * No getters or arithmetic, unlike PacketEvents' Vector3d.
 */
public class Vector3d {

    private final double x;
    private final double y;
    private final double z;

    public Vector3d(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3d zero() {
        return new Vector3d(0, 0, 0);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
