package de.sysabex.staffcore.core.storage;

import de.sysabex.staffcore.core.platform.PluginLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Driver;
import java.util.zip.CRC32;

/**
 * Loads the SQLite JDBC driver: either the jar bundled as a resource, extracted into the plugin
 * data directory and loaded in an isolated class loader, or a driver the server already provides.
 */
final class SqliteDriverLoader {

    static final String EMBEDDED_JAR = "staffcore-libs/sqlite-jdbc.jar";

    private static final String DRIVER_CLASS = "org.sqlite.JDBC";

    private static volatile Driver isolatedDriver;

    private SqliteDriverLoader() {
    }

    static Driver load(ClassLoader pluginClassLoader, Path dataDirectory, PluginLogger logger) throws IOException {
        // A bundled jar takes priority over any driver the server ships.
        if (pluginClassLoader.getResource(EMBEDDED_JAR) != null) {
            return loadIsolated(pluginClassLoader, dataDirectory, logger);
        }
        // no bundled jar: use a driver the server provides
        try {
            Class<?> type = Class.forName(DRIVER_CLASS, true, pluginClassLoader);
            return (Driver) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new IOException("No SQLite driver found. Use MySQL/MariaDB or a server that ships sqlite-jdbc.", ex);
        }
    }

    /**
     * Synchronized and cached: the jar is extracted and loaded once, and every later call returns
     * the same driver instance.
     */
    private static synchronized Driver loadIsolated(ClassLoader pluginClassLoader, Path dataDirectory,
                                                    PluginLogger logger) throws IOException {
        if (isolatedDriver != null) {
            // already extracted and loaded - reuse the same driver instance
            return isolatedDriver;
        }
        byte[] bytes;
        try (InputStream in = pluginClassLoader.getResourceAsStream(EMBEDDED_JAR)) {
            if (in == null) {
                throw new IOException("Missing " + EMBEDDED_JAR);
            }
            bytes = readAll(in);
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        Path libs = dataDirectory.resolve("libs");
        Files.createDirectories(libs);
        // The file is named after the hex CRC32 of the jar bytes, so a different bundled jar
        // extracts to a new file instead of reusing an old one.
        Path target = libs.resolve("sqlite-jdbc-" + Long.toHexString(crc.getValue()) + ".jar");
        // A size mismatch catches a truncated earlier extraction.
        if (!Files.exists(target) || Files.size(target) != bytes.length) {
            // The jar is written to a temp file in the same directory and then moved into place,
            // so the target name never points at a half-written jar.
            Path temp = Files.createTempFile(libs, "sqlite-jdbc", ".tmp");
            Files.write(temp, bytes);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            logger.debug("Extracted bundled SQLite driver to " + target);
        }
        // isolated from the plugin and application class path: the parent is the system loader's parent
        ClassLoader parent = ClassLoader.getSystemClassLoader().getParent();
        // The driver is not registered with DriverManager. It is reached only through the instance
        // returned here.
        URLClassLoader loader = new URLClassLoader(new URL[]{target.toUri().toURL()}, parent);
        try {
            Class<?> type = Class.forName(DRIVER_CLASS, true, loader);
            isolatedDriver = (Driver) type.getDeclaredConstructor().newInstance();
            return isolatedDriver;
        } catch (ReflectiveOperationException | LinkageError ex) {
            // The unused loader is closed, so it does not keep the extracted jar open.
            loader.close();
            throw new IOException("Could not load bundled SQLite driver", ex);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The buffer starts at 16 MiB, so a jar up to that size is read without the buffer
        // growing.
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024 * 1024);
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
