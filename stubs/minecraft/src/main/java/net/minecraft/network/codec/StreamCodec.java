// Stand-in for Minecraft's StreamCodec, only the decoding StaffCore calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamCodec<B, V> {
    V decode(B buffer);
}
