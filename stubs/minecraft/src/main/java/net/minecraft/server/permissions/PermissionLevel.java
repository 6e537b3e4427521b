// Stand-in for Minecraft's PermissionLevel: operator levels 0 (everyone) to 4 (the console).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4;

    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(4, id))];
    }

    public int id() {
        return ordinal();
    }
}
