// Stand-in for Minecraft's SharedConstants, only the members StaffCore calls.
package net.minecraft;

public final class SharedConstants {
    /** The game version this stand-in plays; its names follow the recent ones the code uses. */
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override
        public String name() {
            return "26.1";
        }

        @Override
        public DataVersion dataVersion() {
            return new DataVersion(4700);
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
