// Stand-in for Minecraft's TeleportTransition (where a teleport leads), only what StaffCore reads.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's record has more components than the level, position and rotation kept here, such as
 * movement and relative flags.
 */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, float yRot, float xRot) {
}
