/*
 * Immutable metadata for a module, built only through Builder, which checks the id against the
 * pattern and rejects the reserved id "core". The constructor copies the builder's sets into
 * unmodifiable sets, so later builder calls never change a built instance. It also fills in
 * defaults: the name falls back to the id, and an empty platform set means every PlatformType.
 */
package de.sysabex.staffcore.core.module;

import de.sysabex.staffcore.api.PlatformType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static metadata of a {@link StaffModule}; the id doubles as the migration owner, the config
 * file name and the i18n prefix.
 */
public final class ModuleInfo {

    /**
     * An id is 1 to 48 characters: a lowercase letter or digit, then up to 47 lowercase letters,
     * digits or hyphens. For example, "mod-log" passes, while "-log" and "Mod" fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,47}");

    private final String id;
    private final String name;
    private final String version;
    private final String description;
    private final Set<String> depends;
    private final Set<String> softDepends;
    private final Set<PlatformType> platforms;
    private final boolean enabledByDefault;

    private ModuleInfo(Builder builder) {
        this.id = builder.id;
        // A name that was never set, or was set to null, becomes the id.
        this.name = builder.name == null ? builder.id : builder.name;
        this.version = builder.version;
        this.description = builder.description;
        this.depends = Collections.unmodifiableSet(new LinkedHashSet<>(builder.depends));
        this.softDepends = Collections.unmodifiableSet(new LinkedHashSet<>(builder.softDepends));
        // EnumSet.copyOf throws on an empty non-EnumSet collection, so this branch is needed:
        // giving no platforms means the module is supported on all of them.
        this.platforms = Collections.unmodifiableSet(builder.platforms.isEmpty()
                ? EnumSet.allOf(PlatformType.class)
                : EnumSet.copyOf(builder.platforms));
        this.enabledByDefault = builder.enabledByDefault;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public String id() { return id; }
    public String name() { return name; }
    public String version() { return version; }
    public String description() { return description; }
    public Set<String> depends() { return depends; }
    public Set<String> softDepends() { return softDepends; }
    public Set<PlatformType> platforms() { return platforms; }
    /**
     * A module built without platforms() returns true here for every PlatformType.
     */
    public boolean supports(PlatformType platform) { return platforms.contains(platform); }
    public boolean enabledByDefault() { return enabledByDefault; }

    @Override
    public String toString() {
        return id + " " + version;
    }

    public static final class Builder {

        private final String id;
        private String name;
        /**
         * The defaults are version "1.0.0", an empty description and enabled by default, so a bare
         * builder(id).build() gives a usable module.
         */
        private String version = "1.0.0";
        private String description = "";
        private final Set<String> depends = new LinkedHashSet<>();
        private final Set<String> softDepends = new LinkedHashSet<>();
        private final Set<PlatformType> platforms = new LinkedHashSet<>();
        private boolean enabledByDefault = true;

        private Builder(String id) {
            if (id == null || !ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Invalid module id '" + id + "' (a-z, 0-9, -)");
            }
            // The id doubles as the i18n prefix, and the core looks up its own messages under
            // "core", so a module must not take that id.
            if ("core".equals(id)) {
                throw new IllegalArgumentException("Module id 'core' is reserved");
            }
            this.id = id;
        }

        public Builder name(String name) { this.name = name; return this; }
        public Builder version(String version) { this.version = version; return this; }
        public Builder description(String description) { this.description = description; return this; }
        /**
         * The set methods add on each call instead of replacing. Duplicates collapse, and
         * first-insertion order is kept by the LinkedHashSet.
         */
        public Builder depends(String... ids) { this.depends.addAll(Arrays.asList(ids)); return this; }
        public Builder softDepends(String... ids) { this.softDepends.addAll(Arrays.asList(ids)); return this; }
        public Builder platforms(PlatformType... types) { this.platforms.addAll(Arrays.asList(types)); return this; }
        public Builder enabledByDefault(boolean enabled) { this.enabledByDefault = enabled; return this; }
        public ModuleInfo build() { return new ModuleInfo(this); }
    }
}
