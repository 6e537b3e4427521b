package de.sysabex.staffcore.core.config;

import de.sysabex.staffcore.libs.configurate.CommentedConfigurationNode;
import de.sysabex.staffcore.libs.configurate.ConfigurateException;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.serialize.SerializationException;
import de.sysabex.staffcore.libs.configurate.yaml.NodeStyle;
import de.sysabex.staffcore.libs.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** Shared loading helpers for yaml files backed by a bundled classpath default. */
public final class ConfigFiles {
    private ConfigFiles() {}

    /**
     * Loads a user config overlaying a classpath default. When the user file is missing, the default
     * is copied to disk (preserving its comments) and then loaded. Any keys the user file lacks are
     * filled in from the bundled defaults.
     *
     * @param classLoader the classloader that holds the resource
     * @param resourcePath the classpath path of the default file, or {@code null} for no defaults
     */
    public static CommentedConfigurationNode loadWithDefaults(Path file, ClassLoader classLoader,
            String resourcePath) throws IOException {
        // The default is copied only when the user file is missing, so an existing user file is
        // never overwritten. After the copy the file exists and is loaded from disk, keeping the
        // comments of the bundled file.
        if (resourcePath != null && !Files.exists(file)) {
            copyResource(classLoader, resourcePath, file);
        }
        // With no resource path and no file on disk this yields an empty root, and nothing is
        // written.
        CommentedConfigurationNode node =
                Files.exists(file) ? loader(file).load() : CommentedConfigurationNode.root();
        if (resourcePath != null) {
            // The defaults are read again even right after a copy. Only keys the user file lacks
            // are filled, so user values always win.
            CommentedConfigurationNode defaults = loadResource(classLoader, resourcePath);
            if (defaults != null) {
                fillMissing(node, defaults);
            }
        }
        return node;
    }

    /**
     * Copies any key from {@code defaults} that {@code target} lacks, recursing into sub-mappings that
     * exist on both sides.
     */
    static void fillMissing(ConfigurationNode target, ConfigurationNode defaults)
            throws SerializationException {
        if (defaults.isMap()) {
            for (Map.Entry<Object, ? extends ConfigurationNode> entry : defaults
                    .childrenMap().entrySet()) {
                ConfigurationNode child = target.node(entry.getKey());
                // A virtual child means the key is absent in the target, so the whole default
                // subtree is copied in.
                if (child.virtual()) {
                    child.from(entry.getValue());
                } else if (entry.getValue().isMap() && child.isMap()) {
                    fillMissing(child, entry.getValue());
                }
            }
        } else if (target.virtual()) {
            target.from(defaults);
        }
    }

    /**
     * Loads a classpath resource as a commented node, or returns {@code null} when it is absent.
     */
    public static CommentedConfigurationNode loadResource(ClassLoader classLoader, String resourcePath)
            throws ConfigurateException {
        // Checking first lets an absent resource return null, instead of failing inside the reader
        // supplier at load time.
        if (classLoader.getResource(resourcePath) == null) {
            return null;
        }
        return YamlConfigurationLoader.builder()
                .source(() -> new BufferedReader(
                        new InputStreamReader(openResource(classLoader, resourcePath), StandardCharsets.UTF_8)))
                .build().load();
    }

    /** Copies a classpath resource to {@code target}, creating parent directories as needed. */
    public static void copyResource(ClassLoader classLoader, String resourcePath, Path target)
            throws IOException {
        try (InputStream in = openResource(classLoader, resourcePath)) {
            // toAbsolutePath gives a bare file name its working-directory parent. getParent is
            // null only for a root path.
            Path parent = target.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Without REPLACE_EXISTING, a file created after the caller's exists check would make
            // the copy throw.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Returns a block-style YAML loader for the given file. */
    public static YamlConfigurationLoader loader(Path file) {
        return YamlConfigurationLoader.builder().path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
    }

    /**
     * getResourceAsStream signals absence with null. This turns it into an IOException that names
     * the path.
     */
    private static InputStream openResource(ClassLoader classLoader, String resourcePath) throws IOException {
        InputStream in = classLoader.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IOException("Resource not found in plugin jar: " + resourcePath);
        }
        return in;
    }
}
