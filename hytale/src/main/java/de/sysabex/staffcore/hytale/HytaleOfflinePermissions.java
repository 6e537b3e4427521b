package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import de.sysabex.staffcore.core.platform.OfflinePermissions;

import java.util.Set;
import java.util.UUID;

/**
 * Reads permission facts about players who are not on the server, through Hytale's permissions
 * module.
 */
final class HytaleOfflinePermissions implements OfflinePermissions {

    @Override
    public Boolean check(final UUID uniqueId, final String permission) {
        // Two checks with opposite defaults: false/false gives FALSE, false/true gives null (no
        // explicit answer), and a pass with default false gives TRUE.
        final PermissionsModule permissions = PermissionsModule.get();
        // A node that only passes when the default is true has no explicit answer, reported as null.
        if (permissions.hasPermission(uniqueId, permission, false)) {
            return Boolean.TRUE;
        }
        return permissions.hasPermission(uniqueId, permission, true) ? null : Boolean.FALSE;
    }

    @Override
    public boolean knows(final UUID uniqueId) {
        // A player is known once they belong to at least one group.
        final Set<String> groups = PermissionsModule.get().getGroupsForUser(uniqueId);
        // A null or empty group set both count as an unknown player.
        return groups != null && !groups.isEmpty();
    }

    @Override
    public String providerName() {
        return "Hytale";
    }
}
