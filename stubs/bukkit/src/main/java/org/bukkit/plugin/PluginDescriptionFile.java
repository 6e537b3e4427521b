// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): the parsed plugin.yml,
// with the keys the stand-in server reads.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(final Map<String, Object> yaml) {
        this.yaml = yaml;
        // Missing keys give IllegalArgumentException here, where Bukkit throws
        // InvalidDescriptionException.
        if (getName() == null || getMain() == null || getVersion() == null) {
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
    }

    public String getName() {
        return string("name");
    }

    public String getVersion() {
        return string("version");
    }

    public String getMain() {
        return string("main");
    }

    public String getAPIVersion() {
        return string("api-version");
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    public boolean isFoliaSupported() {
        return Boolean.TRUE.equals(yaml.get("folia-supported"));
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    /** Permission name to its default ("true", "false", "op", "not op"). */
    public Map<String, String> getPermissionDefaults() {
        final Map<String, String> defaults = new LinkedHashMap<>();
        final Object permissions = yaml.get("permissions");
        if (permissions instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) permissions).entrySet()) {
                final Object value = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get("default") : null;
                defaults.put(String.valueOf(entry.getKey()), value == null ? "op" : String.valueOf(value));
            }
        }
        return defaults;
    }

    private String string(final String key) {
        final Object value = yaml.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private List<String> list(final String key) {
        final List<String> values = new ArrayList<>();
        final Object value = yaml.get(key);
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                values.add(String.valueOf(entry));
            }
        } else if (value != null) {
            values.add(String.valueOf(value));
        }
        return values;
    }
}
