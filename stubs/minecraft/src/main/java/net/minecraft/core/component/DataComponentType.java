// Stand-in for Minecraft's DataComponentType: a named item property with its codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public record DataComponentType<T>(String name, Codec<T> codec) {
}
