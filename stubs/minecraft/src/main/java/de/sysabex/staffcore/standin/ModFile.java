// Stand-in server support (not a Minecraft class): a mod as a loader sees it, a jar or a folder of
// classes, with its own class loader and its files.
package de.sysabex.staffcore.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class ModFile {
    private final Path path;
    private final Path root;
    private final URLClassLoader classLoader;

    public ModFile(Path path, ClassLoader parent) throws IOException {
        this.path = path.toAbsolutePath();
        if (Files.isDirectory(this.path)) {
            root = this.path;
        } else {
            FileSystem jar = FileSystems.newFileSystem(this.path);
            root = jar.getPath("/");
        }
        classLoader = new URLClassLoader(new URL[]{this.path.toUri().toURL()}, parent);
    }

    public Path path() {
        return path;
    }

    public ClassLoader classLoader() {
        return classLoader;
    }

    /** A text file of the mod itself (not of the server), null when the mod has none. */
    public String read(String name) throws IOException {
        Path file = root.resolve(name);
        return Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    public byte[] readBytes(String name) throws IOException {
        return Files.readAllBytes(root.resolve(name));
    }

    /** The names of all class files, e.g. "a/b/C.class". */
    public List<String> classFiles() {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(f -> f.toString().endsWith(".class"))
                    .map(f -> root.relativize(f).toString().replace('\\', '/')).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
