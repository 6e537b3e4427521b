// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permissions, and
// where its output goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public final class CommandSourceStack {
    private final CommandSource source;
    private final ServerPlayer player;
    private final String textName;
    private final PermissionSet permissions;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, ServerPlayer player, String textName,
            PermissionSet permissions, MinecraftServer server) {
        this.source = source;
        this.player = player;
        this.textName = textName;
        this.permissions = permissions;
        this.server = server;
    }

    /** The player behind this source, null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, player, textName, permissions, server);
    }

    public String getTextName() {
        return textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }

    public void sendFailure(Component message) {
        // There is no silent flag here; the game also drops failures from a silent source, not
        // only where acceptsFailure is false.
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.empty().append(message).withColor("red"));
        }
    }
}
