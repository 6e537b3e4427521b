/*
 * Keeps one on/off flag per module id, read from and written to a YAML file under a top-level
 * modules key. load fills the in-memory map from the file, addMissing adds defaults for unknown
 * ids and rewrites the whole file from that map, and isEnabled answers from it. load must run
 * before addMissing; otherwise the map is empty and the rewrite replaces existing flags with
 * defaults.
 */
package de.sysabex.staffcore.core.module;

import de.sysabex.staffcore.core.config.ConfigFiles;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * modules.yml: pro Modul-ID ein eigenständiger Schalter (true/false).
 * Neue Module bekommen beim ersten Start ihren Default-Wert eingetragen;
 * bereits vorhandene Zeilen werden nie überschrieben.
 */
public final class ModulesFile {

    private final Path file;
    private final Map<String, Boolean> states = new LinkedHashMap<>();

    public ModulesFile(Path file) {
        this.file = file;
    }

    public void load() throws IOException {
        // Cleared first so that ids removed from the file do not linger after a reload.
        states.clear();
        if (!Files.exists(file)) {
            return;
        }
        ConfigurationNode root = ConfigFiles.loader(file).load();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry
                : root.node("modules").childrenMap().entrySet()) {
            // A value configurate cannot read as a boolean counts as enabled.
            states.put(String.valueOf(entry.getKey()), entry.getValue().getBoolean(true));
        }
    }

    /** Trägt fehlende Module mit ihrem Default ein. True wenn neu geschrieben. */
    public boolean addMissing(Collection<ModuleInfo> modules) throws IOException {
        // Starts true when the file is absent, so a file is written even if no module is new.
        boolean changed = !Files.exists(file);
        for (ModuleInfo info : modules) {
            if (!states.containsKey(info.id())) {
                states.put(info.id(), info.enabledByDefault());
                changed = true;
            }
        }
        if (changed) {
            save();
        }
        return changed;
    }

    public boolean isEnabled(String moduleId, boolean fallback) {
        Boolean state = states.get(moduleId);
        return state == null ? fallback : state.booleanValue();
    }

    private void save() throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write("# StaffCore modules: true = enabled, false = disabled.\n");
            writer.write("# Changes take effect after a server restart.\n");
            writer.write("modules:\n");
            // Writing {} keeps the modules key an empty mapping rather than leaving it with no
            // value.
            if (states.isEmpty()) {
                writer.write("  {}\n");
            }
            // Entries are written in id order, whatever order they were loaded in.
            for (Map.Entry<String, Boolean> entry : new TreeMap<>(states).entrySet()) {
                writer.write("  " + entry.getKey() + ": " + entry.getValue() + "\n");
            }
        }
    }
}
