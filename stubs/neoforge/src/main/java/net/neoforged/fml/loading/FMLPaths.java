// Stand-in for FML's FMLPaths, only the config folder StaffCore uses.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static volatile Path gameDirectory = Path.of(".");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Done once by the loader: the server folder the other paths lie in. */
    public static void setGameDirectory(Path directory) {
        gameDirectory = directory;
    }

    public Path get() {
        // The path is resolved on every call and is not made absolute. FML stores normalized
        // absolute paths once at loading.
        return gameDirectory.resolve(relative);
    }
}
