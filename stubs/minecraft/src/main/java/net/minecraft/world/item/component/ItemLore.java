// Stand-in for Minecraft's ItemLore (the lines under an item's name).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public record ItemLore(List<Component> lines) {
    private static final Codec<List<Component>> LINES = ComponentSerialization.CODEC.listOf();

    /** Saved as the list of lines. */
    public static final Codec<ItemLore> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemLore> parse(DynamicOps<T> ops, T input) {
            // Minecraft's codec also caps the list at 256 lines; any length passes here.
            DataResult<List<Component>> lines = LINES.parse(ops, input);
            return lines.result().map(l -> DataResult.success(new ItemLore(l)))
                    .orElseGet(() -> DataResult.error(lines.message()));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemLore value) {
            return LINES.encodeStart(ops, value.lines());
        }
    };
}
