// Stand-in for NeoForge's PermissionTypes, only the boolean type StaffCore uses.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>();

    private PermissionTypes() {
    }
}
