// Stand-in for Minecraft's Abilities, only the flight flags StaffCore sets.
package net.minecraft.world.entity.player;

public final class Abilities {
    public boolean mayfly;
    public boolean flying;
}
