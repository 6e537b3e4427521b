// Stand-in for Minecraft's Registries, only the dimension registry key StaffCore uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class Registries {
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.tryBuild("minecraft", "dimension"));

    private Registries() {
    }
}
