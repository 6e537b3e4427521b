// Stand-in for Minecraft's ServerboundSetCarriedItemPacket (the client picked a hotbar slot) as a
// plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<Object> {
    public int getSlot() {
        return slot;
    }
}
