// Stand-in for Minecraft's PositionPath, only the single position StaffCore sends.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionPath(Vec3 position) {
    public static PositionPath of(Vec3 position) {
        return new PositionPath(position);
    }
}
