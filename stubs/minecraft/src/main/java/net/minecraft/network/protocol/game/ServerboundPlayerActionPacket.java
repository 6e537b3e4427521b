// Stand-in for Minecraft's ServerboundPlayerActionPacket, only its Action kinds and getAction.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements Packet<Object> {
    public Action getAction() {
        return action;
    }

    public enum Action {
        /**
         * Minecraft also has RELEASE_USE_ITEM, which is missing here.
         */
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, SWAP_ITEM_WITH_OFFHAND
    }
}
