// Stand-in for NeoForge's PermissionNode: a named permission with its type and default answer.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;

    public PermissionNode(String modID, String nodeName, PermissionType<T> type,
            PermissionResolver<T> defaultResolver, PermissionDynamicContextKey<?>... dynamics) {
        // The dynamics argument is ignored here. NeoForge keeps it and returns it from
        // getDynamics.
        this.nodeName = modID + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    /** The full name, "modid.node". */
    public String getNodeName() {
        return nodeName;
    }

    public PermissionType<T> getType() {
        return type;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    /** The answer when no permission handler decides otherwise; the player is null when offline. */
    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
