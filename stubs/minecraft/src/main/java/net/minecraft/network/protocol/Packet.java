// Stand-in for Minecraft's Packet: here every packet is a plain value that a connection collects.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
