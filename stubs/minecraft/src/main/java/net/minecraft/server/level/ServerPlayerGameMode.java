// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** False when the player is already in that mode. */
    boolean changeGameModeForPlayer(GameType type) {
        // Abilities stay untouched here, unlike the game, where switching to creative also grants
        // flight.
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }
}
