// Stand-in for Fabric loader's FabricLoader, only the members StaffCore calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path configDir;
    private final Map<String, ModContainer> mods;

    public FabricLoader(Path configDir, Map<String, ModContainer> mods) {
        this.configDir = configDir;
        this.mods = mods;
    }

    public static FabricLoader getInstance() {
        if (instance == null) throw new IllegalStateException("The loader has not started");
        return instance;
    }

    /** Done once by the loader when it starts. */
    public static void setInstance(FabricLoader loader) {
        // Fabric's real FabricLoader is an interface and has no setInstance.
        instance = loader;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
