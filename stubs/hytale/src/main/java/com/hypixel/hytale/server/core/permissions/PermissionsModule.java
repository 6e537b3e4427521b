// Stand-in for the Hytale server API (PermissionsModule), only the members StaffCore calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Permission nodes set per player, online or not. A player who has joined or has a node set is in
 * the group "Default".
 */
public final class PermissionsModule {

    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Map<String, Boolean>> users = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    /** The node's value, or the default when it is not set. */
    public boolean hasPermission(final UUID user, final String node, final boolean defaultValue) {
        final Map<String, Boolean> nodes = this.users.get(user);
        return nodes == null ? defaultValue : nodes.getOrDefault(node, defaultValue);
    }

    public Set<String> getGroupsForUser(final UUID user) {
        return this.users.containsKey(user) ? Set.of("Default") : Set.of();
    }

    public void addUser(final UUID user) {
        this.users.computeIfAbsent(user, key -> new ConcurrentHashMap<>());
    }

    public void setPermission(final UUID user, final String node, final boolean value) {
        this.users.computeIfAbsent(user, key -> new ConcurrentHashMap<>()).put(node, value);
    }
}
