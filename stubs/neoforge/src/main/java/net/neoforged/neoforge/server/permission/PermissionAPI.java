// Stand-in for NeoForge's PermissionAPI: the active permission handler and the gathered nodes.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandler;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static volatile IPermissionHandler handler = new DefaultPermissionHandler();
    private static final Set<PermissionNode<?>> NODES = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {
    }

    /** Done by the loader at server start, after the nodes were gathered. */
    public static void initialize(IPermissionHandler active, Collection<PermissionNode<?>> nodes) {
        handler = active;
        NODES.clear();
        NODES.addAll(nodes);
    }

    public static Identifier getActivePermissionHandler() {
        return handler.getIdentifier();
    }

    /** Only gathered nodes may be asked for. */
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        // An unregistered node throws IllegalStateException here, where NeoForge throws its
        // UnregisteredPermissionException.
        if (!NODES.contains(node)) throw new IllegalStateException("Permission node not registered: " + node.getNodeName());
        return handler.getPermission(player, node, context);
    }
}
