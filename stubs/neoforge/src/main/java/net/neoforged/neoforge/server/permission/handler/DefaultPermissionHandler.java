// Stand-in for NeoForge's DefaultPermissionHandler: every node answers with its default resolver.
package net.neoforged.neoforge.server.permission.handler;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * This takes no node list, where NeoForge's constructor receives the registered nodes.
 */
public final class DefaultPermissionHandler implements IPermissionHandler {
    public static final Identifier IDENTIFIER = Identifier.tryBuild("neoforge", "default_handler");

    @Override
    public Identifier getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
