// Stand-in for Minecraft's Permission, only the command-level check StaffCore asks for.
package net.minecraft.server.permissions;

public interface Permission {
    /** Held by sources whose operator level is at least {@code level}. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
