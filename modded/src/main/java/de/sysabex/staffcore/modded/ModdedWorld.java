/*
 * Static conversions between Minecraft world types and the core's Position, GameMode and string
 * names. A world is named by its dimension identifier string, and level turns such a string back
 * into the server's level.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.world.GameMode;
import de.sysabex.staffcore.core.world.Position;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

final class ModdedWorld {

  private ModdedWorld() {}

  static String worldName(Level level) {
    return level.dimension().identifier().toString();
  }

  static Position position(ServerPlayer player) {
    return new Position(
        worldName(player.level()),
        player.getX(),
        player.getY(),
        player.getZ(),
        player.getYRot(),
        player.getXRot());
  }

  static String blockType(Block block) {
    // A null block maps to a null type name.
    return block == null ? null : BuiltInRegistries.BLOCK.getKey(block).toString();
  }

  static Position block(Level level, BlockPos pos) {
    return new Position(worldName(level), pos.getX(), pos.getY(), pos.getZ());
  }

  static ServerLevel level(MinecraftServer server, String world, ServerLevel fallback) {
    // A null name means "no world given" and returns the caller's fallback. Text that is not a
    // valid identifier returns null, and any other name is looked up as a dimension key.
    if (world == null) {
      return fallback;
    }
    Identifier id = Identifier.tryParse(world);
    return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
  }

  static GameMode gameMode(GameType type) {
    // Matches the enum constants by name; a name with no counterpart throws
    // IllegalArgumentException. Unlike gameMode, gameType has no null case.
    return type == null ? null : GameMode.valueOf(type.name());
  }

  static GameType gameType(GameMode mode) {
    return GameType.valueOf(mode.name());
  }
}
