// Stand-in for Minecraft's Direction (a block face), named by StaffCore's block-break hook.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
