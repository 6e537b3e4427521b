// Stand-in for FML's ModList: the loaded mods by id.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static volatile ModList instance = new ModList(Map.of());

    private final Map<String, ModContainer> mods;

    private ModList(Map<String, ModContainer> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return instance;
    }

    /** Done once by the loader when the mods are found. */
    public static void setMods(Map<String, ModContainer> mods) {
        instance = new ModList(Map.copyOf(mods));
    }

    public Optional<? extends ModContainer> getModContainerById(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
