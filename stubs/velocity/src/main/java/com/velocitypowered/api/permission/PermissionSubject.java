// Stand-in for the Velocity API (com.velocitypowered.api.permission.PermissionSubject), only what StaffCore uses.
package com.velocitypowered.api.permission;

public interface PermissionSubject {

    Tristate getPermissionValue(String permission);

    /** An unset permission counts as not granted. */
    default boolean hasPermission(final String permission) {
        return getPermissionValue(permission).asBoolean();
    }
}
