// Stand-in for Minecraft's DataComponents, only the item properties StaffCore sets.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    /**
     * These are not registered as Minecraft's are; each holds only a name and codec.
     */
    public static final DataComponentType<Component> CUSTOM_NAME =
            new DataComponentType<>("minecraft:custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("minecraft:lore", ItemLore.CODEC);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
            new DataComponentType<>("minecraft:enchantment_glint_override", Codec.BOOL);

    /** Every type, for reading saved items back. */
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_NAME, LORE, ENCHANTMENT_GLINT_OVERRIDE);

    private DataComponents() {
    }
}
