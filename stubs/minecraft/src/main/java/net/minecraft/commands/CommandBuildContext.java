// Stand-in for Minecraft's CommandBuildContext, handed to command registration callbacks.
package net.minecraft.commands;

public interface CommandBuildContext {
}
