// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.manager.server.ServerVersion):
// the protocol steps StaffCore checks, oldest first, and of().
package com.github.retrooper.packetevents.manager.server;

public enum ServerVersion {
    V_1_7_10(1, 7, 10), V_1_8(1, 8, 0), V_1_13(1, 13, 0), V_1_14(1, 14, 0), V_1_17(1, 17, 0), V_1_19_3(1, 19, 3),
    V_1_19_4(1, 19, 4), V_1_20_2(1, 20, 2), V_1_21(1, 21, 0);

    private final int[] parts;

    ServerVersion(final int... parts) {
        this.parts = parts;
    }

    public boolean isNewerThanOrEquals(final ServerVersion other) {
        return compareTo(other) >= 0;
    }

    /** The newest step not newer than a Minecraft version such as "1.20.4". */
    public static ServerVersion of(final String minecraft) {
        final String[] split = minecraft.split("[.-]");
        final int[] wanted = new int[3];
        for (int i = 0; i < 3 && i < split.length; i++) {
            wanted[i] = split[i].matches("\\d+") ? Integer.parseInt(split[i]) : 0;
        }
        ServerVersion found = V_1_7_10;
        for (ServerVersion version : values()) {
            if (java.util.Arrays.compare(version.parts, wanted) <= 0) {
                found = version;
            }
        }
        return found;
    }
}
