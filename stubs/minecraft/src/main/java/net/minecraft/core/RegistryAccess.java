// Stand-in for Minecraft's registry access of a running server, only the members StaffCore calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public final class RegistryAccess {
    public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return new RegistryOps<>(ops);
    }
}
