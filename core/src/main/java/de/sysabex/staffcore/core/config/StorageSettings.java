/*
 * Holds database connection settings as an immutable value made by a builder. Each Builder setter
 * changes one field and returns the builder, and build() copies every field into a new
 * StorageSettings. The properties map is copied at build time and wrapped as unmodifiable. Later
 * property calls on the same builder therefore leave settings already built unchanged, and callers
 * of properties() cannot alter the map.
 */
package de.sysabex.staffcore.core.config;

import de.sysabex.staffcore.core.storage.StorageType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable connection settings for {@code Database.open}. Built with {@link #builder()}, whose
 * defaults equal the config.yml defaults, because not every caller sets every field (the legacy
 * import never sets the prefix, the SQLite file or the timeouts).
 */
public final class StorageSettings {

    private final StorageType type;
    private final String tablePrefix;
    private final String sqliteFile;
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final int maximumPoolSize;
    private final int minimumIdle;
    private final long connectionTimeoutMillis;
    private final long maxLifetimeMillis;
    /**
     * Insertion-ordered and read-only, and independent of the builder's map after construction.
     */
    private final Map<String, String> properties;

    private StorageSettings(Builder builder) {
        this.type = builder.type;
        this.tablePrefix = builder.tablePrefix;
        this.sqliteFile = builder.sqliteFile;
        this.host = builder.host;
        this.port = builder.port;
        this.database = builder.database;
        this.username = builder.username;
        this.password = builder.password;
        this.maximumPoolSize = builder.maximumPoolSize;
        this.minimumIdle = builder.minimumIdle;
        this.connectionTimeoutMillis = builder.connectionTimeoutMillis;
        this.maxLifetimeMillis = builder.maxLifetimeMillis;
        // Copying into a new LinkedHashMap keeps the insertion order and detaches this map from
        // the builder's, so a builder reused after build() cannot change this instance.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.properties));
    }

    public static Builder builder() {
        return new Builder();
    }

    public StorageType type() {
        return type;
    }

    public String tablePrefix() {
        return tablePrefix;
    }

    public String sqliteFile() {
        return sqliteFile;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String database() {
        return database;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public int maximumPoolSize() {
        return maximumPoolSize;
    }

    public int minimumIdle() {
        return minimumIdle;
    }

    public long connectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public long maxLifetimeMillis() {
        return maxLifetimeMillis;
    }

    /** Extra driver connection properties, in the order they were added. */
    public Map<String, String> properties() {
        return properties;
    }

    /**
     * Every field starts at its default, so build() on a fresh builder gives SQLITE with the file
     * staffcore.db and the prefix sc_. Setters store their value as given and check nothing.
     */
    public static final class Builder {

        private StorageType type = StorageType.SQLITE;
        private String tablePrefix = "sc_";
        private String sqliteFile = "staffcore.db";
        private String host = "localhost";
        /**
         * 3306 is MySQL's standard port.
         */
        private int port = 3306;
        private String database = "staffcore";
        private String username = "root";
        private String password = "";
        /**
         * At most 10 pooled connections, with 2 kept idle.
         */
        private int maximumPoolSize = 10;
        private int minimumIdle = 2;
        // Hikari rejects connection timeouts below 250 ms, so the default must be a real value.
        private long connectionTimeoutMillis = 10_000L;
        /**
         * 1_800_000 ms is 30 minutes.
         */
        private long maxLifetimeMillis = 1_800_000L;
        private final Map<String, String> properties = new LinkedHashMap<>();

        /**
         * Private, so builders come only from StorageSettings.builder().
         */
        private Builder() {
        }

        public Builder type(StorageType type) {
            this.type = type;
            return this;
        }

        public Builder tablePrefix(String tablePrefix) {
            this.tablePrefix = tablePrefix;
            return this;
        }

        public Builder sqliteFile(String sqliteFile) {
            this.sqliteFile = sqliteFile;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder maximumPoolSize(int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
            return this;
        }

        public Builder minimumIdle(int minimumIdle) {
            this.minimumIdle = minimumIdle;
            return this;
        }

        public Builder connectionTimeoutMillis(long connectionTimeoutMillis) {
            this.connectionTimeoutMillis = connectionTimeoutMillis;
            return this;
        }

        public Builder maxLifetimeMillis(long maxLifetimeMillis) {
            this.maxLifetimeMillis = maxLifetimeMillis;
            return this;
        }

        /** Adds one driver property; a repeated key replaces the earlier value. */
        public Builder property(String key, String value) {
            // Example: property("useSSL", "false") followed by property("useSSL", "true") leaves
            // one entry with "true", still in its first position, because LinkedHashMap keeps the
            // original place of a replaced key.
            properties.put(key, value);
            return this;
        }

        public StorageSettings build() {
            // Each call makes a new instance with its own copy of the properties, so one builder
            // can produce several settings.
            return new StorageSettings(this);
        }
    }
}
