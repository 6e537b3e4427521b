/*
 * Turns a loaded configuration tree into a fixed, read-only set of core settings. The static
 * factory reads each value from its key path and uses a built-in default whenever that key holds
 * no value. It groups every storage-related key into one StorageSettings object made through its
 * builder. Instances come only from that factory, and each value is then read through its own
 * accessor.
 */
package de.sysabex.staffcore.core.config;

import de.sysabex.staffcore.core.storage.StorageType;
import de.sysabex.staffcore.core.util.TimeFormat;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;

import java.util.Map;
import java.util.TimeZone;

/**
 * Immutable view of the core config -- mode, server identity, locale, storage and display settings.
 */
public final class CoreConfig {
    private final ServerMode mode;
    private final String serverName;
    private final String defaultLocale;
    private final boolean useClientLocale;
    private final StorageSettings storage;
    private final boolean debug;
    private final TimeFormat timeFormat;

    private CoreConfig(ServerMode mode, String serverName, String defaultLocale,
            boolean useClientLocale, StorageSettings storage, boolean debug, TimeFormat timeFormat) {
        this.mode = mode;
        this.serverName = serverName;
        this.defaultLocale = defaultLocale;
        this.useClientLocale = useClientLocale;
        this.storage = storage;
        this.debug = debug;
        this.timeFormat = timeFormat;
    }

    /** Extracts the settings from a loaded config node. */
    public static CoreConfig from(ConfigurationNode root) {
        ConfigurationNode storageNode = root.node("storage");
        ConfigurationNode mysql = storageNode.node("mysql");
        ConfigurationNode pool = storageNode.node("pool");

        // Each storage value reads its key under storage, storage.mysql or storage.pool. When a
        // key is absent, the literal default is used, so storage.type becomes "sqlite" before
        // StorageType.parse sees it. The pool time limits are in milliseconds: 10_000 is 10
        // seconds and 1_800_000 is 30 minutes.
        StorageSettings.Builder storage = StorageSettings.builder()
                .type(StorageType.parse(storageNode.node("type").getString("sqlite")))
                .tablePrefix(storageNode.node("table-prefix").getString("sc_"))
                .sqliteFile(storageNode.node("sqlite", "file").getString("staffcore.db"))
                .host(mysql.node("host").getString("localhost"))
                .port(mysql.node("port").getInt(3306))
                .database(mysql.node("database").getString("staffcore"))
                .username(mysql.node("username").getString("root"))
                .password(mysql.node("password").getString(""))
                .maximumPoolSize(pool.node("maximum-pool-size").getInt(10))
                .minimumIdle(pool.node("minimum-idle").getInt(2))
                .connectionTimeoutMillis(pool.node("connection-timeout-ms").getLong(10_000L))
                .maxLifetimeMillis(pool.node("max-lifetime-ms").getLong(1_800_000L));
        // Passes every child of storage.mysql.properties to the builder as a string property keyed
        // by the child's key text, so new driver options need no code change here.
        for (Map.Entry<Object, ? extends ConfigurationNode> entry
                : mysql.node("properties").childrenMap().entrySet()) {
            String value = entry.getValue().getString();
            // Entries whose getString returns null are skipped rather than passed on as
            // properties.
            if (value != null) {
                storage.property(String.valueOf(entry.getKey()), value);
            }
        }

        // Mode has no string default, so an absent key hands null to ServerMode.parse together
        // with STANDALONE as the fallback. The date pattern is bound to the JVM default time zone
        // as it stands at load time.
        return new CoreConfig(
                ServerMode.parse(root.node("mode").getString(), ServerMode.STANDALONE),
                root.node("server-name").getString("server"),
                root.node("locale", "default").getString("en"),
                root.node("locale", "use-client-locale").getBoolean(true),
                storage.build(),
                root.node("debug").getBoolean(false),
                new TimeFormat(root.node("date-format").getString("yyyy-MM-dd HH:mm"), TimeZone.getDefault()));
    }

    public ServerMode mode() {
        return mode;
    }

    public String serverName() {
        return serverName;
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    public boolean useClientLocale() {
        return useClientLocale;
    }

    public StorageSettings storage() {
        return storage;
    }

    public boolean debug() {
        return debug;
    }

    public TimeFormat timeFormat() {
        return timeFormat;
    }
}
