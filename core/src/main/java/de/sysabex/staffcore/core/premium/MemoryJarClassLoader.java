/*
 * Defines classes and serves resources directly from a jar held as a byte array. The constructor
 * reads every non-directory entry into a map keyed by its path, and that map is only read
 * afterwards. loadClass defines a class from the map when the jar contains it and otherwise defers
 * to the parent. Resources are exposed as URLs of a private scheme whose handler reads back from
 * the same map.
 */
package de.sysabex.staffcore.core.premium;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Runs the classes and resources of a decrypted, in-memory module jar.
 * <p>
 * Class loading is child-first inside the jar and falls back to the parent loader. Nothing is
 * unpacked to disk.
 */
final class MemoryJarClassLoader extends ClassLoader {
    /**
     * This scheme needs no global registration, because each URL is created with the handler
     * below.
     */
    private static final String SCHEME = "staffcore-module";

    private final String name;
    private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

    MemoryJarClassLoader(String name, byte[] jar, ClassLoader parent) throws IOException {
        super(parent);
        this.name = name;
        // The whole jar is read eagerly; a corrupt archive throws IOException here, and no loader
        // is returned.
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            JarEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextJarEntry()) != null) {
                if (entry.isDirectory()) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                // If the jar lists the same path twice, the later entry's bytes replace the
                // earlier ones.
                entries.put(entry.getName(), out.toByteArray());
            }
        }
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        // Delegate everything that is not from the jar (java.*, org.bukkit.*, slf4j, ...) up the chain.
        if (!entries.containsKey(className.replace('.', '/') + ".class")) {
            // The default parent-first path ends in findClass, which throws ClassNotFoundException
            // for names that are not in the jar.
            return super.loadClass(className, resolve);
        }
        synchronized (getClassLoadingLock(className)) {
            // The already-defined check matters, because defining the same name twice in one
            // loader throws a LinkageError.
            Class<?> result = findLoadedClass(className);
            if (result == null) result = findClass(className);
            if (resolve) resolveClass(result);
            return result;
        }
    }

    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        byte[] bytes = entries.get(className.replace('.', '/') + ".class");
        if (bytes == null) throw new ClassNotFoundException(className);
        return defineClass(className, bytes, 0, bytes.length);
    }

    @Override
    protected URL findResource(String path) {
        if (!entries.containsKey(path)) return null;
        try { return new URL(SCHEME, name, -1, "/" + path, handler); }
        catch (MalformedURLException ex) { return null; }
    }

    @Override
    protected Enumeration<URL> findResources(String path) {
        // At most one URL is returned; ClassLoader.getResources adds any parent matches to it.
        URL url = findResource(path);
        return url == null ? Collections.<URL>emptyEnumeration()
                : Collections.enumeration(Collections.singletonList(url));
    }

    /** The bytes of an entry belonging to this jar only, or null. Parent resources stay invisible. */
    byte[] own(String path) { return entries.get(path); }

    private final URLStreamHandler handler = new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) {
            return new URLConnection(url) {
                @Override public void connect() { }
                @Override public InputStream getInputStream() throws IOException {
                    // substring(1) strips the slash that findResource prepended, recovering the
                    // map key.
                    byte[] bytes = entries.get(url.getPath().substring(1));
                    if (bytes == null) throw new IOException("not found: " + url);
                    return new ByteArrayInputStream(bytes);
                }
            };
        }
    };
}
