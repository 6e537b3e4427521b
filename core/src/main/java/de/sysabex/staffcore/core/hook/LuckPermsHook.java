package de.sysabex.staffcore.core.hook;

import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.util.Tristate;

/**
 * Checks LuckPerms permissions straight against the possibly offline user. The user is taken
 * from the cache when loaded and is otherwise loaded and waited for.
 */
public final class LuckPermsHook implements OfflinePermissions {
    private static final String PROVIDER_CLASS = "net.luckperms.api.LuckPermsProvider";
    private static final String DEFAULT_GROUP = "group.default";

    private final LuckPerms luckPerms;

    private LuckPermsHook(LuckPerms luckPerms) {
        this.luckPerms = luckPerms;
    }

    /**
     * Returns null when LuckPerms is absent or its API cannot be obtained, so callers must treat
     * null as "no offline permission provider".
     */
    public static OfflinePermissions detect(ClassLoader classLoader, PluginLogger logger) {
        // Probe by name first without initializing, so setups without LuckPerms never touch
        // the API classes.
        try {
            Class.forName(PROVIDER_CLASS, false, classLoader);
        } catch (Exception | LinkageError ex) {
            return null;
        }

        try {
            // LuckPermsProvider.get() throws when the API is not loaded yet; that RuntimeException
            // is caught below and logged instead of failing startup.
            LuckPermsHook hook = new LuckPermsHook(LuckPermsProvider.get());
            logger.info("Hooked into LuckPerms " + hook.luckPerms.getPluginMetadata().getVersion());
            return hook;
        } catch (RuntimeException | LinkageError ex) {
            logger.warn("LuckPerms found but its API is not available: " + ex.getMessage());
            return null;
        }
    }

    @Override
    public Boolean check(UUID uniqueId, String permission) {
        Tristate result = user(uniqueId).getCachedData().getPermissionData().checkPermission(permission);

        // Null means the node is neither granted nor denied, which leaves the decision to the
        // caller.
        return result == Tristate.UNDEFINED ? null : result.asBoolean();
    }

    @Override
    public boolean knows(UUID uniqueId) {
        User user = user(uniqueId);

        // A stored username means LuckPerms has already seen this player.
        if (user.getUsername() != null) {
            return true;
        }

        // Without a stored name, any node besides the default group shows the user is known.
        for (Node node : user.getNodes()) {
            if (!DEFAULT_GROUP.equals(node.getKey())) {
                return true;
            }
        }
        return false;
    }

    private User user(UUID uniqueId) {
        User user = this.luckPerms.getUserManager().getUser(uniqueId);

        // Uses the cached user when loaded. Otherwise join() blocks the calling thread until
        // LuckPerms has loaded the user from storage.
        return user != null ? user : this.luckPerms.getUserManager().loadUser(uniqueId).join();
    }

    @Override
    public String providerName() {
        return "LuckPerms";
    }
}
