// Stand-in for Minecraft's PermissionSet: what a player or source is allowed.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** The set of a source with this operator level. */
    static PermissionSet ofLevel(int level) {
        return permission -> permission instanceof Permission.HasCommandLevel check && level >= check.level().id();
    }
}
