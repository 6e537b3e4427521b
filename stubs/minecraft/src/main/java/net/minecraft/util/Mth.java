// Stand-in for Minecraft's Mth, only the members StaffCore calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The same angle in [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** An angle as one byte of 256 steps a turn. */
    public static byte packDegrees(float degrees) {
        return (byte) Math.floor(degrees * 256.0F / 360.0F);
    }
}
