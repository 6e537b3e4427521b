package de.sysabex.staffcore.core.storage;

import de.sysabex.staffcore.core.config.StorageSettings;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.libs.hikari.HikariConfig;
import de.sysabex.staffcore.libs.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * The module databases: one Hikari pool for MySQL/MariaDB, or the same pool in a one-connection
 * configuration for SQLite.
 *
 * <p>{@link #open(StorageSettings, Path, ClassLoader, PluginLogger)} is the central open path: it
 * resolves the driver (shaded MariaDB driver or the SQLite driver), configures the pool and runs a
 * connection test, logging a targeted hint when the usual suspects (public-key retrieval blocked,
 * access denied, unknown database, unreachable server) show up.
 */
public final class Database implements AutoCloseable {

    private final HikariDataSource dataSource;
    private final SqlDialect dialect;
    private final String tablePrefix;
    private final String description;

    private Database(HikariDataSource dataSource, SqlDialect dialect, String tablePrefix, String description) {
        this.dataSource = dataSource;
        this.dialect = dialect;
        this.tablePrefix = tablePrefix;
        this.description = description;
    }

    /**
     * Creates the pool and tests the connection. {@code dataDirectory} is only needed for SQLite
     * (file + extracted driver).
     *
     * @throws IOException  for SQLite file/driver problems
     * @throws SQLException for connection problems - a hint for common causes is logged on {@code logger}
     */
    public static Database open(StorageSettings settings, Path dataDirectory,
                                ClassLoader pluginClassLoader, PluginLogger logger)
            throws IOException, SQLException {
        // Timeouts come from the settings for both dialects. Pool size is set separately in each
        // branch below.
        HikariConfig config = new HikariConfig();
        // The pool name is "StaffCore-" plus the lower-cased storage type name, which tells the
        // pools apart in Hikari's log output.
        config.setPoolName("StaffCore-" + settings.type().name().toLowerCase(Locale.ROOT));
        config.setConnectionTimeout(settings.connectionTimeoutMillis());
        config.setMaxLifetime(settings.maxLifetimeMillis());

        Properties properties = new Properties();
        final Driver driver;
        final String url;
        final String description;

        if (settings.type().dialect() == SqlDialect.SQLITE) {
            driver = SqliteDriverLoader.load(pluginClassLoader, dataDirectory, logger);
            Path file = dataDirectory.resolve(settings.sqliteFile()).toAbsolutePath().normalize();
            Files.createDirectories(file.getParent());
            url = "jdbc:sqlite:" + file;
            // a single pooled connection
            properties.setProperty("foreign_keys", "true");
            // These go to the SQLite driver as connection properties. Every connection the pool
            // opens gets foreign keys, WAL journaling and a 5000 ms wait on a locked database.
            properties.setProperty("journal_mode", "WAL");
            properties.setProperty("busy_timeout", "5000");
            // A maximum and minimum of 1 keep exactly one connection. While one caller holds it,
            // every other caller of connection() waits, up to the connection timeout.
            config.setMaximumPoolSize(1);
            config.setMinimumIdle(1);
            description = "SQLite (" + file.getFileName() + ")";
        } else {
            // the shaded MariaDB driver is instantiated directly
            driver = new de.sysabex.staffcore.libs.mariadb.Driver();
            url = "jdbc:mariadb://" + settings.host() + ":" + settings.port() + "/" + settings.database();
            properties.setProperty("user", settings.username());
            properties.setProperty("password", settings.password());
            // user-defined properties may override the defaults
            for (Map.Entry<String, String> entry : settings.properties().entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
            config.setMaximumPoolSize(settings.maximumPoolSize());
            config.setMinimumIdle(settings.minimumIdle());
            description = settings.type().name() + " (" + settings.host() + ":" + settings.port()
                    + "/" + settings.database() + ")";
        }

        // the pool gets its connections straight from this driver instance
        config.setDataSource(new DriverDataSource(driver, url, properties));

        HikariDataSource pool;
        try {
            // The constructor opens the first connection eagerly, so bad credentials or an
            // unreachable host fail here rather than on first use.
            pool = new HikariDataSource(config);
        } catch (RuntimeException ex) {
            // pool initialization failures arrive wrapped in a RuntimeException; unwrap an
            // SQLException cause (e.g. "Access denied") for the hint
            Throwable cause = ex.getCause() instanceof SQLException ? ex.getCause() : ex;
            logHint(cause, logger);
            // Callers always get an SQLException. A cause that is not an SQLException is wrapped,
            // keeping the original exception as its cause.
            throw cause instanceof SQLException sql ? sql : new SQLException(ex.getMessage(), ex);
        }

        // This is built before the test query so it can be returned from inside the try. On
        // failure it is dropped and only the pool is closed.
        Database database = new Database(pool, settings.type().dialect(), settings.tablePrefix(), description);
        // Borrowing one connection proves the login works and supplies the product name and
        // version for the log line.
        try (Connection connection = pool.getConnection()) {
            DatabaseMetaData meta = connection.getMetaData();
            logger.info("Connected to " + description + ": " + meta.getDatabaseProductName()
                    + " " + meta.getDatabaseProductVersion());
            return database;
        } catch (SQLException ex) {
            // The pool is closed before rethrowing, so a failed open leaves no pooled connections
            // behind.
            pool.close();
            logHint(ex, logger);
            throw ex;
        }
    }

    /**
     * Logs a hint for well-known causes of driver errors (mostly seen with MySQL 8).
     */
    static void logHint(Throwable error, PluginLogger logger) {
        // String.valueOf turns a null message into "null", so the contains checks never throw.
        // Only the first matching hint is logged.
        String message = String.valueOf(error.getMessage());
        if (message.contains("RSA public key is not available")) {
            logger.error("MySQL 8 uses caching_sha2_password. Either set "
                    + "storage.mysql.properties.allowPublicKeyRetrieval: \"true\" in config.yml or enable "
                    + "TLS (storage.mysql.properties.sslMode: \"trust\"/\"verify-full\").");
        } else if (message.contains("Access denied")) {
            logger.error("The database rejected the login: check storage.mysql.username/password and the "
                    + "user's host permissions (e.g. 'user'@'%').");
        } else if (message.contains("Unknown database")) {
            logger.error("The database does not exist: create it first (CREATE DATABASE ... "
                    + "CHARACTER SET utf8mb4).");
        } else if (message.contains("Could not connect") || message.contains("Connection refused")) {
            logger.error("Cannot reach the database server: check storage.mysql.host/port and firewalls.");
        }
    }

    /** The underlying Hikari pool. */
    public DataSource dataSource() {
        return dataSource;
    }

    /** A pooled connection - must be closed (try-with-resources). */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    public SqlDialect dialect() {
        return dialect;
    }

    /** The configured prefix, e.g. "staffcore_". */
    public String tablePrefix() {
        return tablePrefix;
    }

    /** Prefixed table name: {@code database.table("player_data")} → "staffcore_player_data". */
    public String table(String name) {
        // The prefix and name are concatenated into SQL as they are, with no quoting or
        // validation.
        return tablePrefix + name;
    }

    /** Short description for logs and status commands. */
    public String description() {
        return description;
    }

    @Override
    public void close() {
        // Closes the whole pool; after this, connection() throws.
        dataSource.close();
    }
}
