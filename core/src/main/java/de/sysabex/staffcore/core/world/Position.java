/*
 * Holds a world name, coordinates and view angles as an immutable record; the four-argument
 * constructor zeroes yaw and pitch, and samePlace compares location only.
 */
package de.sysabex.staffcore.core.world;

import java.util.Objects;

/**
 * A place in a world, with the view direction. {@code world} is the platform's world name (a
 * dimension id such as {@code minecraft:overworld} on modded servers), or null for "the player's
 * current world".
 */
public record Position(String world, double x, double y, double z, float yaw, float pitch) {

    /** A block position: no view direction. */
    public Position(String world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    /** Same world and coordinates; the view direction is ignored, so turning on the spot is no move. */
    public boolean samePlace(Position other) {
        // Coordinates compare exactly with ==, so 1.0 and 1.0000001 are different places; a null
        // world matches only another null world.
        return other != null && Objects.equals(world, other.world)
                && x == other.x && y == other.y && z == other.z;
    }
}
