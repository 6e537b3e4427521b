// Stand-in for NeoForge's IPermissionHandler: what answers permission checks, e.g. a permission mod.
package net.neoforged.neoforge.server.permission.handler;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * This lacks getRegisteredNodes and the offline getOfflinePermission of NeoForge's interface.
 */
public interface IPermissionHandler {
    Identifier getIdentifier();

    <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context);
}
