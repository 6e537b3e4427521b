// Stand-in for PacketEvents' Spigot module (io.github.retrooper.packetevents.util.SpigotConversionUtil):
// a Bukkit stack as a PacketEvents stack of the same type and amount.
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import java.util.Locale;

public final class SpigotConversionUtil {

    private SpigotConversionUtil() {
    }

    public static ItemStack fromBukkitItemStack(final org.bukkit.inventory.ItemStack stack) {
        // Only the type and amount carry over here; PacketEvents also copies the stack's meta and
        // NBT.
        return ItemStack.builder()
                .type(ItemTypes.getByName("minecraft:" + stack.getType().name().toLowerCase(Locale.ROOT)))
                .amount(stack.getAmount()).build();
    }
}
