// Stand-in for Minecraft's PlayerList: who is online, the operators, and the permission values a
// permission mod has granted (which Fabric's and NeoForge's permission look-ups read).
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.nameAndId().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** The player enters the game; everyone is told. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        players.add(player);
        broadcastSystemMessage(Component.literal(player.nameAndId().name() + " joined the game")
                .withColor("yellow"), false);
    }

    /** The player leaves the game, after the server's leave hook (the leave message is the connection's). */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        server.playerLeaving(player);
        players.remove(player);
        player.markDisconnected();
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public void op(UUID id) {
        ops.add(id);
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setPermission(UUID id, String node, Boolean value) {
        Map<String, Boolean> values = permissions.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        if (value == null) values.remove(node);
        else values.put(node, value);
    }

    /** The granted value, null where nothing was set. */
    public Boolean permission(UUID id, String node) {
        Map<String, Boolean> values = permissions.get(id);
        return values == null ? null : values.get(node);
    }
}
