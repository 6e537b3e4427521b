/*
 * Keeps protected players in a table and mirrors them in a concurrent in-memory map from UUID to
 * name, which load fills. isProtected, protect, unprotect and listed consult the map first, and
 * protect and unprotect then write to the table. A player with no stored entry still counts as
 * protected if they hold the protected permission, checked on the live player or through offline
 * permissions.
 */
package de.sysabex.staffcore.module.protection;

import de.sysabex.staffcore.core.module.LazyService;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.storage.Sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SqlProtectionService implements ProtectionService {

    private final Sql sql;
    private final Platform platform;
    private final String table;
    /**
     * The map answers all reads, so rows written to the table by anything other than this class
     * are not seen until load runs again.
     */
    private final Map<UUID, String> cache = new ConcurrentHashMap<>();
    private final LazyService<OfflinePermissions> offlinePermissions;

    SqlProtectionService(Sql sql, Platform platform, LazyService<OfflinePermissions> offlinePermissions) {
        this.sql = sql;
        this.platform = platform;
        this.offlinePermissions = offlinePermissions;
        this.table = sql.table("protected_players");
    }

    void load() {
        // Clearing first lets load be called again to rebuild the map from the table alone.
        cache.clear();
        for (Object[] row : sql.query("SELECT uuid, name FROM " + table,
                rs -> new Object[]{rs.getString(1), rs.getString(2)})) {
            cache.put(UUID.fromString((String) row[0]), (String) row[1]);
        }
    }

    @Override
    public boolean isProtected(UUID uniqueId) {
        if (cache.containsKey(uniqueId)) {
            return true;
        }
        // Fall back to permissions so protections granted elsewhere still apply.
        PlatformPlayer online = platform.player(uniqueId);
        if (online != null) {
            return online.hasPermission(PROTECTED_PERMISSION);
        }
        // Having no OfflinePermissions available counts as unprotected, and so does a check result
        // of null or false.
        return offlinePermissions.optional()
                .map(permissions -> Boolean.TRUE.equals(permissions.check(uniqueId, PROTECTED_PERMISSION)))
                .orElse(false);
    }

    @Override
    public boolean protect(UUID uniqueId, String name, String addedBy) {
        // Returns false only for a stored entry; a player protected only through the permission
        // still gets a row inserted.
        if (cache.containsKey(uniqueId)) {
            return false;
        }
        sql.update("INSERT INTO " + table + " (uuid, name, added_by, added_at) VALUES (?, ?, ?, ?)",
                uniqueId, name, addedBy, System.currentTimeMillis());
        cache.put(uniqueId, name);
        return true;
    }

    @Override
    public boolean unprotect(UUID uniqueId) {
        // remove both tests for the entry and drops it, so the delete only runs for players that
        // were stored.
        if (cache.remove(uniqueId) == null) {
            return false;
        }
        sql.update("DELETE FROM " + table + " WHERE uuid = ?", uniqueId);
        return true;
    }

    @Override
    public List<String> listed() {
        List<String> names = new ArrayList<>(cache.values());
        // The case-insensitive sort lists "alice" and "Bob" as alice, Bob instead of Bob, alice.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
