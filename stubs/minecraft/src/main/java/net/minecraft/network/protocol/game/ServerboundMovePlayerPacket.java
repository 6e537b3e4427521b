// Stand-in for Minecraft's ServerboundMovePlayerPacket (the client's position and rotation) as a
// plain record; a null part was not sent, and its getter then answers the given current value.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ServerboundMovePlayerPacket(Vec3 position, Float yRot, Float xRot) implements Packet<Object> {
    public double getX(double current) {
        return position == null ? current : position.x;
    }

    public double getY(double current) {
        return position == null ? current : position.y;
    }

    public double getZ(double current) {
        return position == null ? current : position.z;
    }

    public float getYRot(float current) {
        return yRot == null ? current : yRot;
    }

    public float getXRot(float current) {
        return xRot == null ? current : xRot;
    }
}
