// Stand-in for Minecraft's PlayerEnderChestContainer: 27 slots that belong to one player.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public final class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
